/*
 * Renders the main shelf screen. It loads the game list from the repository into Compose state,
 * then shows a spinner, an empty state, or the games sorted in one of two layouts. The sort option
 * and its direction start from the prefs store and are written back through applySort, whether the
 * change comes from the top-bar menu or the caption. The sorted list, with each parent's
 * expansions re-sorted, goes to ShelfView or ListView, and refreshKey is passed down as GameBox's
 * version. Small helpers build the count label and the summary subtitle from nullable ranges.
 */
package app.baseline.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.ViewCarousel
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.baseline.data.ServiceLocator
import app.baseline.data.dto.GameDto
import app.baseline.util.ApiResult

/** "min–max" when both are set and differ, otherwise whichever one is set. */
private fun rangeLabel(min: Int?, max: Int?): String? = when {
    // Two different bounds produce a range: (2, 4) gives "2–4". Equal bounds fall through to the
    // next branch, so (3, 3) never produces "3–3".
    min != null && max != null && min != max -> "$min–$max"
    // Reached when max is null or equal to min, so (3, null) and (3, 3) both give "3".
    min != null -> min.toString()
    // Only max is set here, so (null, 90) gives "90".
    max != null -> max.toString()
    else -> null
}

/**
 * Returns null when neither bound is set, which lets the caller drop the segment. For example, (2,
 * 4) gives "2–4 players".
 */
private fun playersLabel(min: Int?, max: Int?): String? =
    rangeLabel(min, max)?.let { "$it players" }

/**
 * Same rule as playersLabel with a minutes suffix, so (30, 60) gives "30–60 min" and (45, 45)
 * gives "45 min".
 */
private fun timeLabel(min: Int?, max: Int?): String? =
    rangeLabel(min, max)?.let { "$it min" }

/**
 * Builds the game summary subtitle: players, play time and genre with `·` separators.
 */
fun gameSummary(g: GameDto): String = buildList {
    // Segments with no data are skipped, so no empty piece sits between separators.
    playersLabel(g.minPlayers, g.maxPlayers)?.let { add(it) }
    timeLabel(g.minPlaytime, g.maxPlaytime)?.let { add(it) }
    // The genre label is always appended, so the summary is never empty. A game with 2–4 players
    // and no play time gives "2–4 players · " followed by its genre label.
    add(genreStyle(g.genre).label)
}.joinToString(" · ")

/**
 * Builds the count line above the games. games.size counts only top-level entries, and expansions
 * are totalled separately.
 */
private fun shelfCountLabel(games: List<GameDto>): String {
    // Sums expansions across all parents. Only direct expansions are counted, because each
    // GameDto's expansions list is read one level deep.
    val expansions = games.sumOf { it.expansions.size }
    // Singular only for exactly one, so 0 gives "0 games" and 1 gives "1 game".
    val base = "${games.size} game${if (games.size == 1) "" else "s"} on your shelf"
    // The expansion part is omitted at zero. For example, 3 games with one expansion between them
    // give "3 games on your shelf · 1 expansion".
    return if (expansions == 0) base else "$base · $expansions expansion${if (expansions == 1) "" else "s"}"
}

/**
 * Main screen. Loads the games and renders them as the shelf view, the list view, or the
 * "Your shelf is empty" state. The load re-runs whenever [refreshKey] changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShelfScreen(
    refreshKey: Int,
    onOpenGame: (String) -> Unit,
    onAddGame: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val repo = ServiceLocator.gamesRepository
    val prefs = ServiceLocator.prefsStore

    // Null means nothing has loaded yet and drives the spinner. An empty list means the load found
    // nothing, or the first load failed.
    var games by remember { mutableStateOf<List<GameDto>?>(null) }
    // The error is shown only in the empty state's body. Once games are on screen, a later failure
    // is not displayed here.
    var error by remember { mutableStateOf<String?>(null) }
    // Saveable, so the layout choice survives recreation. The sort state needs no saving because
    // it is re-read from prefs.
    var listView by rememberSaveable { mutableStateOf(false) }

    // Seed the sort from persisted prefs, then mirror user changes back to the store.
    var sort by remember { mutableStateOf(ShelfSort.fromKey(prefs.shelfSort)) }
    // Prefs hold both values because applySort writes both, so a recreated screen restores the
    // last order and direction.
    var descending by remember { mutableStateOf(prefs.shelfSortDescending) }
    var sortMenuOpen by remember { mutableStateOf(false) }

    // Every sort change goes through this function, which keeps the on-screen state and the
    // persisted prefs in step.
    fun applySort(newSort: ShelfSort, newDescending: Boolean) {
        sort = newSort
        descending = newDescending
        prefs.shelfSort = newSort.key
        prefs.shelfSortDescending = newDescending
    }

    // This is keyed on refreshKey, so the list is fetched again each time it changes, not only on
    // first composition.
    LaunchedEffect(refreshKey) {
        // Cleared before each fetch so that a successful reload removes a stale message.
        error = null
        when (val r = repo.list()) {
            is ApiResult.Success -> games = r.data
            is ApiResult.Error -> {
                // On failure any previously loaded games are kept. Only a null list becomes empty,
                // so the spinner gives way to the empty state showing this message.
                error = r.message
                if (games == null) games = emptyList()
            }
        }
    }

    // The outer Box lets the floating action button overlay the bottom end of the column.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            TopAppBar(
                title = { Text("My shelf") },
                actions = {
                    Box {
                        // Wrapping the button and the menu in one Box anchors the dropdown to the
                        // sort button.
                        IconButton(onClick = { sortMenuOpen = true }) {
                            Icon(Icons.Filled.Sort, contentDescription = "Sort shelf")
                        }
                        // Choosing an option applies the sort and then closes the menu in the same
                        // click.
                        SortMenu(
                            expanded = sortMenuOpen,
                            sort = sort,
                            descending = descending,
                            onDismiss = { sortMenuOpen = false },
                            onSelect = { s, d -> applySort(s, d); sortMenuOpen = false },
                        )
                    }
                    IconButton(onClick = { listView = !listView }) {
                        // The icon and its description name the layout the tap switches to, not
                        // the one currently shown.
                        Icon(
                            imageVector = if (listView) Icons.Filled.ViewCarousel else Icons.AutoMirrored.Filled.ViewList,
                            contentDescription = if (listView) "Show shelf view" else "Show list view",
                        )
                    }
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Filled.Settings, contentDescription = "Settings")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )

            // Copied into a local val so the null and empty checks below can smart-cast the
            // delegated state.
            val current = games
            when {
                current == null -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                current.isEmpty() -> {
                    EmptyState(
                        icon = Icons.Filled.ViewCarousel,
                        title = "Your shelf is empty",
                        body = error ?: "Add your first game and watch your shelf fill up.",
                        actionLabel = "Add your first game",
                        onAction = onAddGame,
                    )
                }
                else -> {
                    // Games in the chosen order, each with its expansions sorted the same way.
                    val sorted = remember(current, sort, descending) {
                        // Keyed on the list, sort and direction, so re-sorting and copying happen
                        // only when one of these changes, not on every recomposition.
                        current.sortedForShelf(sort, descending)
                            .map { parent ->
                                parent.copy(
                                    expansions = parent.expansions.sortedForShelf(sort, descending),
                                )
                            }
                    }
                    Column(Modifier.fillMaxSize()) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 20.dp, end = 20.dp, bottom = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // The weight takes the free width and pushes the direction caption to
                            // the row's end.
                            Text(
                                text = shelfCountLabel(current),
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelLarge,
                            )
                            // Tappable direction caption — mirrors the menu's reverse toggle.
                            if (sort != ShelfSort.Custom) {
                                // Hidden for the Custom sort. Tapping keeps the same sort and
                                // flips only the direction, through applySort, so prefs follow.
                                Text(
                                    text = "${sort.label} · ${sort.directionLabel(descending)}",
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.labelMedium,
                                    modifier = Modifier
                                        .clip(MaterialTheme.shapes.small)
                                        .clickable { applySort(sort, !descending) }
                                        .padding(horizontal = 6.dp, vertical = 2.dp),
                                )
                            }
                        }
                        // Keyed on listView, so toggling animates between layouts. New content
                        // rises from a sixth of its height below, and old content leaves upward.
                        AnimatedContent(
                            targetState = listView,
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            transitionSpec = {
                                (fadeIn() + slideInVertically { it / 6 }) togetherWith
                                    (fadeOut() + slideOutVertically { -it / 6 })
                            },
                            label = "shelf-list-toggle",
                        ) { isList ->
                            if (isList) ListView(sorted, refreshKey, onOpenGame) else ShelfView(sorted, refreshKey, onOpenGame)
                        }
                    }
                }
            }
        }

        // FAB to add another game (hidden on the empty state, which has its own CTA).
        if (games?.isNotEmpty() == true) {
            // Shown only when the list is loaded and non-empty. The null and empty states have no
            // FAB.
            ExtendedFloatingActionButton(
                text = { Text("Add game") },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                onClick = onAddGame,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(20.dp),
            )
        }
    }
}

/** The sort options dropdown attached to the shelf top bar. */
@Composable
private fun SortMenu(
    expanded: Boolean,
    sort: ShelfSort,
    descending: Boolean,
    onDismiss: () -> Unit,
    onSelect: (ShelfSort, Boolean) -> Unit,
) {
    // Visibility is controlled entirely by the caller through expanded and onDismiss.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        Text(
            text = "Order by",
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // One item per ShelfSort entry, in declaration order.
        ShelfSort.entries.forEach { option ->
            val selected = option == sort
            DropdownMenuItem(
                text = {
                    Column {
                        Text(
                            text = option.label,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        )
                        if (selected) {
                            Text(
                                text = "${option.directionLabel(descending)} · tap to reverse",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                },
                onClick = {
                    // Re-selecting the active sort flips its direction; a new sort starts ascending.
                    onSelect(option, selected && !descending)
                },
                leadingIcon = {
                    if (selected) {
                        // Only the selected row gets an arrow, and it points down when descending.
                        Icon(
                            imageVector = if (descending) Icons.Filled.ArrowDownward else Icons.Filled.ArrowUpward,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    } else {
                        // Unselected rows reserve the 24dp width of a default Material icon so
                        // their labels line up with the selected row.
                        Spacer(Modifier.width(24.dp))
                    }
                },
            )
        }
    }
}

/**
 * Shelf layout: each game is a large clickable box, followed by a toggle when it has expansions.
 * Expanded state is held per game id in a state map that is remembered but not saved, so it resets
 * when this composable leaves the composition, for example on switching to the list view.
 */
@Composable
private fun ShelfView(games: List<GameDto>, refreshKey: Int, onOpenGame: (String) -> Unit) {
    val expandedById = remember { mutableStateMapOf<String, Boolean>() }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        games.forEach { game ->
            val isExpanded = expandedById[game.id] == true
            // Keyed by game id, so item state and scroll anchoring follow a game when the sort
            // reorders the list.
            item(key = game.id) {
                // Animates the size change when the toggle row appears or disappears.
                Column(Modifier.animateContentSize()) {
                    GameBox(
                        game = game,
                        version = refreshKey,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(BOX_RATIO)
                            .shadow(5.dp, RoundedCornerShape(14.dp))
                            .clip(RoundedCornerShape(14.dp))
                            .clickable { onOpenGame(game.id) },
                    )
                    // The toggle writes the negation of the value read before the item was built,
                    // which flips that game's entry in the map.
                    if (game.expansions.isNotEmpty()) {
                        ExpansionsToggle(
                            count = game.expansions.size,
                            expanded = isExpanded,
                            onToggle = { expandedById[game.id] = !isExpanded },
                        )
                    }
                }
            }
            // Expansions are emitted as separate lazy items only while their parent is expanded.
            // The keys join parent and expansion ids, so the same expansion id under two parents
            // does not collide.
            if (isExpanded) {
                // Expansion boxes, indented and smaller than their parent.
                items(game.expansions, key = { "${game.id}:${it.id}" }) { exp ->
                    AnimatedVisibility(
                        visible = true,
                        enter = fadeIn() + slideInVertically { -it / 3 },
                        exit = fadeOut() + slideOutVertically { -it / 3 },
                    ) {
                        // Indented 28dp at 90% width, with the aspect ratio scaled to 0.6 of the
                        // parent's BOX_RATIO.
                        GameBox(
                            game = exp,
                            version = refreshKey,
                            modifier = Modifier
                                .fillMaxWidth(0.9f)
                                .padding(start = 28.dp)
                                .aspectRatio(BOX_RATIO * 0.6f)
                                .shadow(3.dp, RoundedCornerShape(10.dp))
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { onOpenGame(exp.id) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * List layout: every expansion is always listed right after its parent as an indented row, with no
 * toggle and no per-game state.
 */
@Composable
private fun ListView(games: List<GameDto>, refreshKey: Int, onOpenGame: (String) -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        games.forEach { game ->
            item(key = game.id) { ListRow(game, refreshKey, indent = false, onOpenGame = onOpenGame) }
            // Uses the same parent:expansion key scheme as ShelfView, so keys stay unique across
            // parents.
            items(game.expansions, key = { "${game.id}:${it.id}" }) { exp ->
                ListRow(exp, refreshKey, indent = true, onOpenGame = onOpenGame)
            }
        }
    }
}

/** Width of the game box in a list row. */
private val LIST_ROW_WIDTH = 96.dp

/**
 * One compact row: a fixed-width GameBox, then the name and summary. The whole row, not the box
 * alone, handles the click and passes the game's id.
 */
@Composable
internal fun ListRow(
    game: GameDto,
    refreshKey: Int,
    indent: Boolean,
    onOpenGame: (String) -> Unit,
) {
    // The clip comes before clickable, so the press ripple follows the rounded shape. Padding
    // comes after it, so the padded area is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .clickable { onOpenGame(game.id) }
            .padding(start = if (indent) 28.dp else 4.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        GameBox(
            game = game,
            version = refreshKey,
            modifier = Modifier
                .width(LIST_ROW_WIDTH)
                .aspectRatio(BOX_RATIO)
                .shadow(2.dp, RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp)),
        )
        Spacer(Modifier.width(14.dp))
        // The weight gives the text column whatever width the box leaves, so long names ellipsize
        // instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(text = game.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Indented rows get an "Expansion · " prefix on the same single ellipsized line.
            val summary = gameSummary(game)
            Text(
                text = if (indent) "Expansion · $summary" else summary,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * A toggle row bearing the expansion count (and a puzzle icon) that flips between an
 * "expand" and a "collapse" chevron to reveal or hide the expansion boxes below.
 */
@Composable
private fun ExpansionsToggle(count: Int, expanded: Boolean, onToggle: () -> Unit) {
    // The whole row is the tap target, and the ripple is clipped to the small shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .clickable(onClick = onToggle)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(
            Icons.Filled.Extension,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "$count expansion${if (count == 1) "" else "s"}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        // The flexible spacer pushes the chevron to the far end of the row.
        Spacer(Modifier.weight(1f))
        // Only the chevron carries a content description, which names the action the tap performs.
        // The puzzle icon is decorative.
        Icon(
            imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = if (expanded) "Hide expansions" else "Show expansions",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/*
 * Shows the play history for one game, fetched through the games repository's plays call, which
 * returns both the session list and a summary. The list, summary, error and edit target live in
 * state keyed by gameId, and a reload runs again whenever gameId or refreshKey changes. The list
 * shows a SummaryCard followed by one PlayCard per session. Opening a card swaps the whole
 * Scaffold body for EditPlayView, whose save request goes to editPlay and, on success, closes the
 * editor and reloads. Deleting removes the row locally and then reloads so the summary totals
 * match.
 */
package app.baseline.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.CreatePlayRequest
import app.baseline.data.dto.PlaySessionDto
import app.baseline.data.dto.PlaySummaryDto
import app.baseline.data.dto.PlayerInput
import app.baseline.data.dto.StatInput
import app.baseline.util.ApiResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/// Plays + stats for one game: a summary card (totals, per-player
/// wins/plays) up top, the session list below, tap a row to edit it
/// inline (players/scores/winner), and a button to delete it.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaysScreen(
    gameId: String,
    refreshKey: Int,
    onBack: () -> Unit,
    onLogPlay: () -> Unit,
) {
    // The scope belongs to this composition, so save and delete coroutines launched from it are
    // cancelled when the screen leaves composition.
    val gamesRepository = ServiceLocator.gamesRepository
    val scope = rememberCoroutineScope()

    // null means the first load hasn't finished and shows the spinner. An empty list shows the
    // empty state instead. Each is keyed by gameId, so another game starts from the spinner.
    val plays = remember(gameId) { mutableStateOf<List<PlaySessionDto>?>(null) }
    // Filled only by a successful reload; while null the list has no summary item.
    val summary = remember(gameId) { mutableStateOf<PlaySummaryDto?>(null) }
    // Shared by load, save and delete failures; it is shown in the empty-state body and in the
    // edit view.
    val error = remember(gameId) { mutableStateOf<String?>(null) }
    // Non-null switches the screen into edit mode for that session.
    val editing = remember(gameId) { mutableStateOf<PlaySessionDto?>(null) }

    // On success it replaces the list and summary together and clears any old error. On failure it
    // keeps whatever list is already showing and only turns a null list into an empty one, so the
    // spinner gives way to the empty state carrying the message.
    suspend fun reload() {
        when (val result = gamesRepository.plays(gameId)) {
            is ApiResult.Success -> {
                plays.value = result.data.plays
                summary.value = result.data.summary
                error.value = null
            }
            is ApiResult.Error -> {
                error.value = result.message
                if (plays.value == null) plays.value = emptyList()
            }
        }
    }

    // Either key changing cancels a running reload and starts a new one, so a parent can bump
    // refreshKey to force a fresh fetch without changing the game.
    LaunchedEffect(gameId, refreshKey) { reload() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Plays") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        floatingActionButton = {
            if (editing.value == null) {
                // The button is hidden while editing, so a new play can't be logged from inside
                // the editor.
                ExtendedFloatingActionButton(
                    onClick = onLogPlay,
                    icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                    text = { Text("Log a play") },
                )
            }
        },
    ) { padding ->
        val editingValue = editing.value
        // Reading editing once into a local gives a smart cast and pins the id that onSave sends,
        // even if editing changes before the request runs.
        if (editingValue != null) {
            EditPlayView(
                dto = editingValue,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                error = error.value,
                onClose = { editing.value = null },
                onSave = { request ->
                    scope.launch {
                        // On failure editing stays set, so the editor remains open with the
                        // message; EditPlayView re-enables its button when the returned Job
                        // completes.
                        when (val result = gamesRepository.editPlay(gameId, editingValue.id, request)) {
                            is ApiResult.Success -> {
                                editing.value = null
                                reload()
                            }
                            is ApiResult.Error -> error.value = result.message
                        }
                    }
                },
            )
            // Skips the list branches entirely, so the spinner, empty state and list never draw
            // under the editor.
            return@Scaffold
        }

        val list = plays.value
        when {
            list == null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // After a failed first load, error is non-null and its message replaces the hint text.
            list.isEmpty() -> EmptyState(
                icon = Icons.Filled.EmojiEvents,
                title = "No plays logged yet",
                body = error.value ?: "Tap \u201cLog a play\u201d after your next game night \u2014 who won, scores, the lot.",
                modifier = Modifier.padding(padding),
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The summary is the first item, so it scrolls away with the list rather than
                // staying pinned.
                summary.value?.let { value ->
                    item { SummaryCard(value) }
                }
                // Keying by id keeps each card's identity when a row above it is deleted. Opening
                // a card clears error first, so an old message doesn't appear in the editor.
                items(items = list, key = { it.id }) { play ->
                    PlayCard(
                        dto = play,
                        onEdit = { error.value = null; editing.value = play },
                        onDelete = {
                            scope.launch {
                                // The repository's error text is not used here; a fixed message is
                                // stored instead.
                                when (gamesRepository.deletePlay(gameId, play.id)) {
                                    is ApiResult.Success -> {
                                        // The row disappears as soon as the server confirms,
                                        // without waiting for the following reload to return.
                                        plays.value = plays.value?.filterNot { it.id == play.id }
                                        reload() // refresh summary totals
                                    }
                                    is ApiResult.Error -> error.value = "Could not delete the play."
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws the totals and one horizontal bar per player, scaled against the player with the most
 * wins.
 */
@Composable
private fun SummaryCard(dto: PlaySummaryDto) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only a count of exactly 1 drops the "s": 0 gives "0 plays", 1 gives "1 play", 2
            // gives "2 plays".
            Text("${dto.totalPlays} play${if (dto.totalPlays == 1) "" else "s"}", style = MaterialTheme.typography.titleLarge)
            dto.lastPlayedAt?.let { last ->
                Text(
                    "Last played ${formatDate(last)}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (dto.players.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text("Wins", style = MaterialTheme.typography.labelLarge)
                // The floor of 1 keeps the divisor non-zero; if every player has 0 wins, all bars
                // are empty. With wins 3 and 1, maxWins is 3 and the fills are 1.0 and about 0.33.
                val maxWins = dto.players.maxOf { it.wins }.coerceAtLeast(1)
                dto.players.forEach { player ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A fixed name width lines up the start of every bar.
                        Text(player.name, modifier = Modifier.width(96.dp), maxLines = 1)
                        // This box is the full-width track; the inner box fills the winning
                        // fraction of it.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(18.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant),
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(fraction = player.wins / maxWins.toFloat())
                                    .height(18.dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(MaterialTheme.colorScheme.primary),
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // Shown as wins over plays, e.g. 2 wins in 5 plays reads "2/5".
                        Text("${player.wins}/${player.plays}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * A read-only card for one session; both the card itself and its edit icon call onEdit.
 */
@Composable
private fun PlayCard(dto: PlaySessionDto, onEdit: () -> Unit, onDelete: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onEdit),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    formatDate(dto.playedAt),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                IconButton(onClick = onEdit) {
                    Icon(Icons.Filled.Edit, contentDescription = "Edit")
                }
                IconButton(onClick = onDelete) {
                    Icon(Icons.Filled.Delete, contentDescription = "Delete")
                }
            }
            Spacer(Modifier.height(4.dp))
            dto.players.forEach { player ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Winners get a trophy and a bold name; a player with a null score has no
                    // points text.
                    if (player.isWinner) {
                        Icon(
                            Icons.Filled.EmojiEvents,
                            contentDescription = "Winner",
                            modifier = Modifier.height(18.dp),
                            tint = MaterialTheme.colorScheme.tertiary,
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(
                        player.name,
                        modifier = Modifier.weight(1f),
                        fontWeight = if (player.isWinner) FontWeight.Bold else FontWeight.Normal,
                    )
                    player.score?.let { score ->
                        Text("$score pts", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            if (dto.stats.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                dto.stats.forEach { stat ->
                    val prefix = stat.playerName?.let { "$it \u2014 " } ?: ""
                    Text(
                        "$prefix${stat.label}: ${stat.value}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Null, empty and whitespace-only notes all hide the notes section.
            dto.notes?.takeIf { it.isNotBlank() }?.let { notes ->
                Spacer(Modifier.height(6.dp))
                Text(notes, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Edit players/scores/winner/notes for an existing play. Custom stats
 * are preserved verbatim. */
@Composable
private fun EditPlayView(
    dto: PlaySessionDto,
    modifier: Modifier,
    error: String?,
    onClose: () -> Unit,
    onSave: (CreatePlayRequest) -> Job,
) {
    // Seeded once from dto without a key; closing the editor removes it from composition, so the
    // next open starts again from the server data. A null score becomes an empty field.
    val players = remember {
        mutableStateListOf<PlayerRow>().apply {
            addAll(
                dto.players.map { row ->
                    PlayerRow(name = row.name, score = row.score?.toString().orEmpty(), isWinner = row.isWinner)
                },
            )
        }
    }
    // A null note becomes an empty field, which the save step turns back into null.
    val notes = remember { mutableStateOf(dto.notes.orEmpty()) }
    // True from the Save tap until the save Job completes.
    val saving = remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Edit play \u00b7 ${formatDate(dto.playedAt)}", style = MaterialTheme.typography.titleLarge)
        // Players can't be added or removed here; only each row's score and winner flag change.
        players.forEach { row ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        row.name,
                        modifier = Modifier.weight(1f),
                        fontWeight = if (row.isWinner) FontWeight.Bold else FontWeight.Normal,
                    )
                    // Everything except digits and minus is dropped, then the text is cut to 7
                    // characters, which keeps parsed values well inside Int range. For example,
                    // "12a-3" becomes "12-3", which doesn't parse and is sent as null.
                    OutlinedTextField(
                        value = row.score,
                        onValueChange = { input ->
                            row.score = input.filter { ch -> ch.isDigit() || ch == '-' }.take(7)
                        },
                        modifier = Modifier.width(110.dp),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        label = { Text("Score") },
                    )
                    // Each flag toggles on its own, so a play can end up with several winners or
                    // none.
                    IconButton(onClick = { row.isWinner = !row.isWinner }) {
                        Icon(
                            if (row.isWinner) Icons.Filled.EmojiEvents else Icons.Outlined.EmojiEvents,
                            contentDescription = "Winner",
                            tint = if (row.isWinner) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
        OutlinedTextField(
            value = notes.value,
            onValueChange = { notes.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Notes") },
        )
        // The note appears only when there are stats to carry over.
        if (dto.stats.isNotEmpty()) {
            Text(
                "Custom stats are kept as they were.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The message comes from PlaysScreen and stays shown until a later success or a reopen
        // clears it.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Setting saving first disables the button against a double submit until the request
        // ends, when a failed save can be sent again. Scores that don't
        // parse, such as "-" or "1-2", are sent as null. Trimmed blank notes and an empty stats
        // list are sent as null. Stats go back unchanged.
        Button(
            onClick = {
                saving.value = true
                onSave(
                    CreatePlayRequest(
                        players = players.map { row -> PlayerInput(row.name, row.score.toIntOrNull(), row.isWinner) },
                        notes = notes.value.trim().ifBlank { null },
                        stats = dto.stats.map { stat -> StatInput(stat.playerName, stat.label, stat.value) }.ifEmpty { null },
                    ),
                ).invokeOnCompletion { saving.value = false }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving.value,
        ) { Text(if (saving.value) "Saving\u2026" else "Save changes") }
        // Leaves without sending a request; any edits are discarded along with this composition.
        TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
    }
}

/*
 * Adds a board game, or an expansion under a parent game, to the shelf. The user either types a
 * name for an AI lookup or enters the details by hand. AddGameScreen shows a two-way toggle and
 * composes either AiLookupForm or GameForm. Each form keeps its own text state, shares GameFields
 * for the numeric and genre inputs, and sends one GameUpsertRequest to the games repository. On
 * success it calls onCreated; on failure it shows the error message inline. NumberField only lets
 * digits through, and candidateSummary with aiRange builds the one-line descriptions shown when a
 * lookup returns several matches.
 */
package app.baseline.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.AiGameDto
import app.baseline.data.dto.GameUpsertRequest
import app.baseline.util.ApiResult
import kotlinx.coroutines.launch

/**
 * Add a game, or an expansion when [parentId] is set (named by [parentName]), either by AI lookup
 * or by typing the details in by hand.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddGameScreen(
    onBack: () -> Unit,
    onCreated: () -> Unit,
    parentId: String? = null,
    parentName: String? = null,
) {
    // Starts in search mode. Each form keeps its fields in remember inside its own branch, so
    // switching modes drops that form from composition and discards whatever was typed; switching
    // back starts it empty.
    var manual by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (parentId != null) "Add an expansion" else "Add a game") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The auto-mirrored arrow flips to point the other way in right-to-left
                        // layouts.
                        Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // The note appears only in expansion mode; if no parentName was passed, it falls back
            // to the generic wording.
            if (parentId != null) {
                Text(
                    "This will be added as an expansion for ${parentName ?: "your game"} —" +
                        " tucked in behind it on the shelf, with its own rulebook and FAQs.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(16.dp))
            }
            // Two segments with index 0 and 1 of count 2, so the shapes join into one pill;
            // exactly one segment is selected at any time because both read the same boolean.
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                SegmentedButton(
                    selected = !manual,
                    onClick = { manual = false },
                    shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                    label = { Text("Search by name") },
                )
                SegmentedButton(
                    selected = manual,
                    onClick = { manual = true },
                    shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                    label = { Text("Add manually") },
                )
            }
            Spacer(Modifier.height(16.dp))

            // Both forms receive the same parentId, so either path creates an expansion when one
            // was given and a top-level game otherwise.
            if (manual) {
                // Passing parentId through saves the entry under that parent.
                GameForm(onCreated = onCreated, parentId = parentId)
            } else {
                AiLookupForm(
                    onCreated = onCreated,
                    parentId = parentId,
                )
            }
        }
    }
}

/** Type the name, let the AI fill the details as a best guess, then check them before adding. */
@Composable
private fun AiLookupForm(onCreated: () -> Unit, parentId: String?) {
    val repository = ServiceLocator.gamesRepository
    val scope = rememberCoroutineScope()

    // All numeric fields are held as text so they can be empty. They are converted with
    // toIntOrNull only at save time.
    var name by remember { mutableStateOf("") }
    var minPlayers by remember { mutableStateOf("") }
    var maxPlayers by remember { mutableStateOf("") }
    var minPlaytime by remember { mutableStateOf("") }
    var maxPlaytime by remember { mutableStateOf("") }
    var genre by remember { mutableStateOf("other") }
    // Filled by the lookup; there is no field for it.
    var year by remember { mutableStateOf<Int?>(null) }
    // looking is true while a lookup request is in flight. looked is true once fields have been
    // filled from a result, and it gates the editable details and the add button.
    var looking by remember { mutableStateOf(false) }
    var looked by remember { mutableStateOf(false) }
    // While saving is true the add button is disabled, so one tap sends only one create request.
    var saving by remember { mutableStateOf(false) }
    // One message slot is shared by lookup failures, no-match results and save failures.
    var error by remember { mutableStateOf<String?>(null) }
    // This is non-null only when a lookup returned two or more matches; fillFields clears it
    // again.
    var candidates by remember { mutableStateOf<List<AiGameDto>?>(null) }

    // Copies a chosen match into the editable state, turning missing numbers into empty text. For
    // example, minPlayers null becomes "". Clearing candidates and setting looked swaps the picker
    // for the form in one recomposition.
    fun fillFields(c: AiGameDto) {
        name = c.name
        minPlayers = c.minPlayers?.toString() ?: ""
        maxPlayers = c.maxPlayers?.toString() ?: ""
        minPlaytime = c.minPlaytime?.toString() ?: ""
        maxPlaytime = c.maxPlaytime?.toString() ?: ""
        genre = c.genre
        year = c.yearPublished
        candidates = null
        looked = true
    }

    fun lookup() {
        // Repeats the button's enabled rule so a call can't slip through with too short a name.
        // For example, " a " trims to "a", which has length 1, so nothing happens.
        if (name.trim().length < 2) return
        looking = true
        error = null
        // Hides any earlier result and picker before the new request starts, so stale details
        // never show beside a pending lookup.
        looked = false
        candidates = null
        scope.launch {
            when (val ai = repository.aiLookup(name.trim())) {
                is ApiResult.Success -> {
                    val found = ai.data
                    // A single match fills the fields directly, and no match shows an error. Any
                    // other count is kept as candidates, and the picker below shows them.
                    if (found.size == 1) fillFields(found[0])
                    else if (found.isEmpty()) error = "No game found by that name."
                    else candidates = found
                }
                is ApiResult.Error -> error = ai.message
            }
            // Runs after either branch, which re-enables the lookup button and restores its label.
            looking = false
        }
    }

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).imePadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Game name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        FilledTonalButton(
            onClick = ::lookup,
            enabled = !looking && name.trim().length >= 2,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(Icons.Default.AutoAwesome, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(if (looking) "Looking up…" else "Look up with AI")
        }

        // Shown above the picker and the form, so a save failure appears above the fields that
        // produced it.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // More than one match — the user picks one.
        candidates?.takeIf { !looked }?.let { matches ->
            Text("Which one?", style = MaterialTheme.typography.labelLarge)
            matches.forEach { candidate ->
                Card(
                    modifier = Modifier.fillMaxWidth().clickable { fillFields(candidate) },
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Text(candidate.name, style = MaterialTheme.typography.titleMedium)
                        // The summary line is what tells apart matches that share a name, such as
                        // two editions in different years.
                        Text(candidateSummary(candidate), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }

        // The details only appear after a lookup has filled them. Up to then, the name field and
        // the lookup button are the only inputs.
        if (looked) {
            Text(
                "The AI's best guess — check it against the box in front of you and fix anything before adding.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // These fields are editable, so the user can correct the AI's guess before saving;
            // whatever is in state at tap time is what gets sent.
            GameFields(
                minPlayers, { minPlayers = it },
                maxPlayers, { maxPlayers = it },
                minPlaytime, { minPlaytime = it },
                maxPlaytime, { maxPlaytime = it },
                genre, { genre = it },
            )
            // The save sends the name as currently typed, trimmed, rather than the lookup's
            // original text. Empty numeric fields become null, and the year comes only from the
            // lookup.
            Button(
                onClick = {
                    saving = true
                    scope.launch {
                        when (
                            val added = repository.create(GameUpsertRequest(
                                name = name.trim(),
                                minPlayers = minPlayers.toIntOrNull(),
                                maxPlayers = maxPlayers.toIntOrNull(),
                                genre = genre,
                                minPlaytime = minPlaytime.toIntOrNull(),
                                maxPlaytime = maxPlaytime.toIntOrNull(),
                                yearPublished = year,
                                parentId = parentId,
                            ))
                        ) {
                            is ApiResult.Success -> onCreated()
                            is ApiResult.Error -> error = added.message
                        }
                        // Re-enables the button after both success and failure, so a failed save
                        // can be retried.
                        saving = false
                    }
                },
                enabled = !saving && name.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // This label stays the same while saving; only the disabled state shows that a
                // request is pending.
                Text(if (parentId != null) "Add expansion" else "Add to shelf")
            }
        }
    }
}

/** Manual entry: the name and details typed in by hand. */
@Composable
private fun GameForm(
    onCreated: () -> Unit,
    parentId: String?,
) {
    // This form keeps the same field set as the lookup form, except for the lookup-only state
    // (looking, looked, candidates, year).
    val repository = ServiceLocator.gamesRepository
    val scope = rememberCoroutineScope()

    var name by remember { mutableStateOf("") }
    var minPlayers by remember { mutableStateOf("") }
    var maxPlayers by remember { mutableStateOf("") }
    var minPlaytime by remember { mutableStateOf("") }
    var maxPlaytime by remember { mutableStateOf("") }
    var genre by remember { mutableStateOf("other") }
    // While saving is true the button is disabled, so one tap sends only one create request.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).imePadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Game name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        GameFields(
            minPlayers, { minPlayers = it },
            maxPlayers, { maxPlayers = it },
            minPlaytime, { minPlaytime = it },
            maxPlaytime, { maxPlaytime = it },
            genre, { genre = it },
        )

        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // The blank check mirrors enabled. The error is cleared before the request so an earlier
        // failure isn't left on screen during a retry.
        Button(
            onClick = {
                if (name.isBlank()) return@Button
                saving = true
                error = null
                scope.launch {
                    // yearPublished is always null here because the manual form has no year field.
                    when (
                        val added = repository.create(GameUpsertRequest(
                            name = name.trim(),
                            minPlayers = minPlayers.toIntOrNull(),
                            maxPlayers = maxPlayers.toIntOrNull(),
                            genre = genre,
                            minPlaytime = minPlaytime.toIntOrNull(),
                            maxPlaytime = maxPlaytime.toIntOrNull(),
                            yearPublished = null,
                            parentId = parentId,
                        ))
                    ) {
                        is ApiResult.Success -> onCreated()
                        is ApiResult.Error -> error = added.message
                    }
                    saving = false
                }
            },
            enabled = !saving && name.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The saving label comes first, so "Adding…" replaces either add label while the
            // request runs.
            Text(
                when {
                    saving -> "Adding…"
                    parentId != null -> "Add expansion"
                    else -> "Add to shelf"
                },
            )
        }
    }
}

/** Player counts, playing time and genre — shared by the AI lookup and manual add. */
@Composable
private fun GameFields(
    minPlayers: String,
    onMinPlayers: (String) -> Unit,
    maxPlayers: String,
    onMaxPlayers: (String) -> Unit,
    minPlaytime: String,
    onMinPlaytime: (String) -> Unit,
    maxPlaytime: String,
    onMaxPlaytime: (String) -> Unit,
    genre: String,
    onGenre: (String) -> Unit,
) {
    // Each field gets weight 1f, which splits the row evenly between min and max. GameFields emits
    // its rows straight into the caller's Column, so that column's 12 dp spacing applies between
    // them.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        NumberField(minPlayers, onMinPlayers, "Min players", modifier = Modifier.weight(1f))
        NumberField(maxPlayers, onMaxPlayers, "Max players", modifier = Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        NumberField(minPlaytime, onMinPlaytime, "Min minutes", modifier = Modifier.weight(1f))
        NumberField(maxPlaytime, onMaxPlaytime, "Max minutes", modifier = Modifier.weight(1f))
    }

    // One chip per genre, keyed by its key. The chip whose key equals genre is selected, and
    // tapping another just reports its key upward.
    Text("Genre", style = MaterialTheme.typography.labelLarge)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(ALL_GENRES, key = { it.key }) { style ->
            FilterChip(
                selected = genre == style.key,
                onClick = { onGenre(style.key) },
                label = { Text(style.label) },
            )
        }
    }
}

/**
 * The only input rule is applied on every keystroke: non-digits are dropped and the text is cut to
 * 5 characters. So "1a2b3" becomes "123" and a pasted "1234567" becomes "12345". This keeps values
 * at most 99999, so toIntOrNull succeeds for any non-empty field and returns null for an empty
 * one.
 */
@Composable
private fun NumberField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { next -> onValueChange(next.filter(Char::isDigit).take(5)) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = modifier,
    )
}

/** "2–4", or the single figure when only one is known. */
private fun aiRange(min: Int?, max: Int?): String? = when {
    // A range is shown only when both ends are known and differ. So (2, 4) gives "2–4", (3, 3)
    // gives "3", (null, 5) gives "5", and (null, null) gives null, which drops the part.
    min != null && max != null && min != max -> "$min–$max"
    min != null -> min.toString()
    max != null -> max.toString()
    else -> null
}

/** One line about a lookup candidate — players, playing time, genre, year — for telling them apart. */
private fun candidateSummary(c: AiGameDto): String {
    // The genre label is always added, so the line is never empty. Player and time parts are
    // skipped when aiRange returns null, and the year is skipped when unknown. For example: "2–4
    // players · 60 min" followed by the genre label and "2017".
    val parts = buildList {
        aiRange(c.minPlayers, c.maxPlayers)?.let { add("$it players") }
        aiRange(c.minPlaytime, c.maxPlaytime)?.let { add("$it min") }
        add(genreStyle(c.genre).label)
        c.yearPublished?.let { add(it.toString()) }
    }
    return parts.joinToString(" · ")
}

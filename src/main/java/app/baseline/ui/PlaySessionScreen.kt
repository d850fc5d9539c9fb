/*
 * Runs one play session of a game as a Compose screen. On entry it loads the game's name and
 * default widgets and resumes any running session from the server; otherwise it shows a start
 * form. PlaySessionScreen owns all session state in remembered variables, and the child
 * composables only read values and report changes through callbacks. Each widget builds a new
 * SessionState with copy and passes it to onSave, which reaches saveState. saveState updates the
 * screen at once and sends the whole state to the server as JSON. Finishing posts a FinishRequest
 * and hands the returned string to onFinished.
 */
package app.baseline.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Leaderboard
import androidx.compose.material.icons.filled.Loop
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.outlined.EmojiEvents

import app.baseline.data.GamesRepository
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.FinishRequest
import app.baseline.data.dto.PlayerInput
import app.baseline.data.dto.SessionState
import app.baseline.util.ApiResult

import com.squareup.moshi.JsonAdapter

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sets the order of the chips in the start form and of the cards in the companion view. Each key
 * must be unique, because it is the LazyRow item key, and it must match a branch of the when in
 * CompanionView.
 */
private val WIDGETS = listOf(
    WidgetInfo("timer", "Timer", Icons.Filled.Timer),
    WidgetInfo("turns", "Turns", Icons.Filled.Loop),
    WidgetInfo("score", "Scores", Icons.Filled.Leaderboard),
    WidgetInfo("dice", "Dice", Icons.Filled.Casino),
)

// One session: start (players + widgets), then the companion view to track the game live, then finish
// (record the result). Widgets are a generic set every game uses; their live state is saved to the server.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaySessionScreen(
    gameId: String,
    onBack: () -> Unit,
    onOpenRules: () -> Unit,
    onFinished: (String) -> Unit,
) {
    // Requests launched here belong to the composition and are cancelled when the screen leaves
    // it.
    val scope = rememberCoroutineScope()
    val gamesRepo = ServiceLocator.gamesRepository
    // The Moshi adapter decodes the stored state string when a session resumes and encodes the
    // full state on every save.
    val sessionAdapter = ServiceLocator.sessionStateAdapter

    // Stays true until both calls in the LaunchedEffect below return, including on failure, so the
    // spinner covers the whole load.
    var loading by remember { mutableStateOf(true) }
    // Shared by the start and finish forms: a failed startSession or finishSession sets it, and
    // onFinish clears it before the finish form opens.
    var error by remember { mutableStateOf<String?>(null) }
    // Keeps this placeholder when the game fails to load, since that failure is ignored.
    var gameName by remember { mutableStateOf("this game") }
    var defaultWidgets by remember { mutableStateOf(listOf<String>()) }
    var players by remember { mutableStateOf(listOf<String>()) }
    var enabledWidgets by remember { mutableStateOf(listOf<String>()) }
    var hasSession by remember { mutableStateOf(false) }
    // Takes priority over hasSession in the branch order below, so the finish form replaces the
    // companion view while the session stays open.
    var finishing by remember { mutableStateOf(false) }
    // Local copy of the widget state; the server only receives encoded copies of it through
    // saveState.
    var sessionState by remember { mutableStateOf(SessionState()) }

    // Keyed on gameId, so everything reloads if the id changes. The game is fetched first, so
    // defaultWidgets is already set when a resumed session copies it.
    LaunchedEffect(gameId) {
        // Load the game for its defaults; if a session is already running, resume it instead.
        (gamesRepo.get(gameId) as? ApiResult.Success)?.let {
            gameName = it.data.name
            defaultWidgets = it.data.widgets
        }
        // A Success carrying null data means no session is running, and the start form is shown.
        when (val s = gamesRepo.session(gameId)) {
            is ApiResult.Success -> s.data?.let { sess ->
                players = sess.players
                // A resumed session enables the game's default widgets, because the session
                // record's players and state are read here but no widget list is.
                enabledWidgets = defaultWidgets
                // A state string that fails to parse or decodes to null falls back to a fresh
                // SessionState, so a resume still works without the old timer, turns, scores or
                // dice.
                sessionState = runCatching { sessionAdapter.fromJson(sess.state) }.getOrNull()
                    ?: SessionState()
                hasSession = true
            }
            is ApiResult.Error -> error = s.message
        }
        loading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (hasSession) "Playing $gameName" else "Start playing") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { padding ->
        val modifier = Modifier.fillMaxSize().padding(padding)
        // Branch order decides the screen: spinner, then finish form, then start form, then
        // companion view.
        when {
            loading -> Box(modifier, contentAlignment = Alignment.Center) { CircularProgressIndicator() }

            // The tracked scores prefill the finish form. The first lambda returns to the
            // companion view without changing the session.
            finishing -> FinishForm(players, sessionState.scores, error, { finishing = false },
                { req ->
                    scope.launch {
                        // A null id from the server reaches onFinished as "". On error the message
                        // shows under the form, and the returned Job lets FinishForm re-enable its
                        // button.
                        when (val r = gamesRepo.finishSession(gameId, req)) {
                            is ApiResult.Success -> onFinished(r.data.orEmpty())
                            is ApiResult.Error -> error = r.message
                        }
                    }
                },
                modifier)

            !hasSession -> StartForm(
                defaultWidgets = defaultWidgets,
                error = error,
                onStart = { names, widgets ->
                    scope.launch {
                        // Local state changes only after the server accepts the start, so a failed
                        // start leaves the form filled in with the error shown.
                        when (val r = gamesRepo.startSession(gameId, names, widgets)) {
                            is ApiResult.Success -> {
                                // StartForm has already trimmed these names and dropped the blank
                                // ones.
                                players = names
                                enabledWidgets = widgets
                                sessionState = SessionState()
                                hasSession = true
                            }
                            is ApiResult.Error -> error = r.message
                        }
                    }
                },
                modifier = modifier,
            )

            else -> CompanionView(
                gameName = gameName,
                players = players,
                enabledWidgets = enabledWidgets,
                sessionState = sessionState,
                onSave = { next -> saveState(scope, { sessionState = it }, gamesRepo, gameId, sessionAdapter, next) },
                onOpenRules = onOpenRules,
                onFinish = { error = null; finishing = true },
                onLeave = {
                    scope.launch {
                        // The screen closes after the call returns, whatever the result of
                        // deleteSession.
                        gamesRepo.deleteSession(gameId)
                        // Called inside the coroutine after deleteSession returns, so the delete
                        // is not cancelled by leaving the screen first.
                        onBack()
                    }
                },
                modifier = modifier,
            )
        }
    }
}

/**
 * Applies the change locally first, so the widget redraws at once, then patches the server in the
 * background. The full state is sent each time, and the patch result is not read.
 */
private fun saveState(
    scope: CoroutineScope,
    setLocal: (SessionState) -> Unit,
    repo: GamesRepository,
    gameId: String,
    adapter: JsonAdapter<SessionState>,
    next: SessionState,
) {
    setLocal(next)
    scope.launch { repo.patchSessionState(gameId, adapter.toJson(next)) }
}

// --- Start screen: players + widget picker ---
@Composable
private fun StartForm(
    defaultWidgets: List<String>,
    error: String?,
    onStart: (List<String>, List<String>) -> Unit,
    modifier: Modifier,
) {
    // Starts with two empty name fields, kept across recompositions.
    val playerNames = remember { mutableStateListOf("", "") }
    // Seeded once from defaultWidgets. This is already loaded, because StartForm only appears
    // after loading turns false.
    val selected = remember { mutableStateListOf<String>().apply { addAll(defaultWidgets) } }

    Column(
        modifier
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Who's playing?", style = MaterialTheme.typography.titleLarge)
        // The index i ties each field to its slot, so removing a row shifts the later names up one
        // place.
        playerNames.forEachIndexed { i, name ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = name, onValueChange = { playerNames[i] = it },
                    modifier = Modifier.weight(1f), label = { Text("Player ${i + 1}") }, singleLine = true)
                // The remove button is hidden on the last remaining row, so at least one field
                // always stays.
                if (playerNames.size > 1) {
                    IconButton(onClick = { playerNames.removeAt(i) }) { Icon(Icons.Filled.RemoveCircle, "Remove") }
                }
            }
        }
        OutlinedButton(onClick = { playerNames.add("") }) {
            Icon(Icons.Filled.AddCircle, null); Spacer(Modifier.width(6.dp)); Text("Add player")
        }

        Text("Handy tools for this game", style = MaterialTheme.typography.titleLarge)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A tap toggles membership, so selected keeps the tap order. CompanionView still shows
            // cards in WIDGETS order.
            items(WIDGETS, key = { it.key }) { w ->
                FilterChip(selected = selected.contains(w.key), onClick = {
                    if (selected.contains(w.key)) selected.remove(w.key) else selected.add(w.key)
                }, label = { Text(w.label) })
            }
        }

        if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
        // Names are trimmed and blanks dropped, e.g. [" Ann ", "", "Bo"] becomes ["Ann", "Bo"].
        // Because the button needs one non-blank name, onStart never gets an empty list.
        Button(
            onClick = { onStart(playerNames.map { it.trim() }.filter { it.isNotEmpty() }, selected.toList()) },
            modifier = Modifier.fillMaxWidth(),
            enabled = playerNames.any { it.isNotBlank() },
        ) { Text("Start the game") }
    }
}

// --- Companion view: the widgets ---
@Composable
private fun CompanionView(
    gameName: String,
    players: List<String>,
    enabledWidgets: List<String>,
    sessionState: SessionState,
    onSave: (SessionState) -> Unit,
    onOpenRules: () -> Unit,
    onFinish: () -> Unit,
    onLeave: () -> Unit,
    modifier: Modifier,
) {
    Column(
        modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Players
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The player chips only display names; their click does nothing.
            items(players) { label ->
                AssistChip(onClick = {}, label = { Text(label) },
                    leadingIcon = { Icon(Icons.Filled.Person, null, modifier = Modifier.size(16.dp)) })
            }
        }
        OutlinedButton(onClick = onOpenRules, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Filled.MenuBook, null); Spacer(Modifier.width(6.dp)); Text("Open the rules")
        }

        // Walks WIDGETS rather than enabledWidgets, so the order is fixed and unknown keys are
        // skipped.
        WIDGETS.filter { enabledWidgets.contains(it.key) }.forEach { w ->
            when (w.key) {
                "timer" -> TimerWidget(sessionState, onSave)
                "turns" -> TurnsWidget(players, sessionState, onSave)
                "score" -> ScoreWidget(players, sessionState, onSave)
                "dice" -> DiceWidget(sessionState, onSave)
            }
        }

        // Only opens the finish form; nothing is sent to the server until that form saves.
        Button(onClick = onFinish, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Filled.EmojiEvents, null); Spacer(Modifier.width(6.dp)); Text("We're done - record the result")
        }
        // Leads to deleteSession and closes the screen without recording a result.
        TextButton(onClick = onLeave, modifier = Modifier.fillMaxWidth()) { Text("End without recording") }
    }
}

/**
 * A shared titled card frame that every widget draws into.
 */
@Composable
private fun WidgetCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * Truncates to whole seconds and clamps negatives to zero. Minutes do not roll over into hours,
 * e.g. 3_725_000 ms gives 3725 s, shown as "62:05".
 */
private fun formatMs(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(total / 60, total % 60)
}

// Stopwatch - elapsed = timerBaseMs + (running ? now - timerStartedAt : 0). Ticks locally for display.
@Composable
private fun TimerWidget(state: SessionState, onSave: (SessionState) -> Unit) {
    // Refreshed only while the timer runs; it drives the displayed time between saves.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // When timerRunning changes, the effect is cancelled and restarted, which ends the old loop.
    // With false, the loop never starts.
    LaunchedEffect(state.timerRunning) {
        while (state.timerRunning) { now = System.currentTimeMillis(); delay(500) }
    }
    // Example: base 60000 with a start 5500 ms ago gives 65500, shown as "1:05". The clamp keeps a
    // start time later than the device clock from subtracting.
    val elapsed = state.timerBaseMs + if (state.timerRunning) (now - state.timerStartedAt).coerceAtLeast(0) else 0L
    WidgetCard("Timer") {
        Text(formatMs(elapsed), style = MaterialTheme.typography.headlineLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (state.timerRunning) {
                // Pausing folds the running span into the base, e.g. base 60000 after 30000 ms of
                // running becomes 90000 with running false.
                FilledTonalButton(onClick = {
                    val add = (System.currentTimeMillis() - state.timerStartedAt).coerceAtLeast(0)
                    onSave(state.copy(timerRunning = false, timerBaseMs = state.timerBaseMs + add))
                }) { Text("Pause") }
            } else {
                // Starting only stamps the start time and keeps the base, so a paused timer
                // continues where it stopped.
                FilledTonalButton(onClick = {
                    onSave(state.copy(timerRunning = true, timerStartedAt = System.currentTimeMillis()))
                }) { Text("Start") }
            }
            OutlinedButton(onClick = { onSave(state.copy(timerRunning = false, timerBaseMs = 0, timerStartedAt = 0)) }) { Text("Reset") }
        }
    }
}

// Turns - round-robin: passes to the next player, bumping the round and saying whose turn it is.
@Composable
private fun TurnsWidget(players: List<String>, state: SessionState, onSave: (SessionState) -> Unit) {
    // coerceAtLeast(1) avoids dividing by zero when there are no players, and getOrNull then
    // yields null. Example: turnIndex 5 with 3 players points at index 2.
    val current = players.getOrNull(state.turnIndex % players.size.coerceAtLeast(1))
    WidgetCard("Turns") {
        Text("Round ${state.round}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The fallback text appears when no current player can be found.
        Text(current?.let { "$it's turn" } ?: "\u2014", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
        // The index wraps to 0 and the round counts up at the wrap, e.g. 3 players at turnIndex 2
        // go to 0 and round + 1.
        Button(onClick = {
            if (players.isEmpty()) return@Button
            val next = (state.turnIndex + 1) % players.size
            onSave(state.copy(turnIndex = next, round = if (next == 0) state.round + 1 else state.round))
        }) { Icon(Icons.Filled.SkipNext, null); Spacer(Modifier.width(6.dp)); Text("Next player") }
    }
}

// Score board - tap -/+ to adjust each player's score.
@Composable
private fun ScoreWidget(players: List<String>, state: SessionState, onSave: (SessionState) -> Unit) {
    // Scores are keyed by player name, so a missing entry reads as 0 and two players with the same
    // name share one entry.
    WidgetCard("Scores") {
        players.forEach { p ->
            val value = state.scores[p] ?: 0
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p, modifier = Modifier.weight(1f))
                // Adding a pair to the map replaces that player's entry with the value read at
                // composition, e.g. 4 becomes 3. Scores may go below zero.
                IconButton(onClick = { onSave(state.copy(scores = state.scores + (p to value - 1))) }) {
                    Icon(Icons.Filled.RemoveCircle, "Decrease")
                }
                Text("$value", modifier = Modifier.width(44.dp), textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge)
                IconButton(onClick = { onSave(state.copy(scores = state.scores + (p to value + 1))) }) {
                    Icon(Icons.Filled.AddCircle, "Increase")
                }
            }
        }
    }
}

/**
 * The die sizes offered as chips; a stored diceSides outside this list leaves no chip selected.
 */
private val DIE_SIDES = listOf(4, 6, 8, 10, 12, 20)

@Composable
private fun DiceWidget(state: SessionState, onSave: (SessionState) -> Unit) {
    // Dice counts offered, 1 to 6.
    val counts = (1..6).toList()
    WidgetCard("Dice") {
        Text("Die", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(DIE_SIDES) { sides ->
                FilterChip(selected = state.diceSides == sides, onClick = { onSave(state.copy(diceSides = sides)) },
                    label = { Text("D$sides") })
            }
        }
        Text("How many", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(counts) { count ->
                FilterChip(selected = state.diceCount == count, onClick = { onSave(state.copy(diceCount = count)) },
                    label = { Text("$count") })
            }
        }
        // The result row appears only after a roll has been saved.
        if (state.lastDice.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                state.lastDice.forEach { value ->
                    Box(
                        Modifier.size(44.dp).border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center,
                    ) { Text("$value", style = MaterialTheme.typography.titleLarge) }
                }
            }
            // A total is only shown for more than one die.
            if (state.lastDice.size > 1) Text("Total ${state.lastDice.sum()}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // nextInt's upper bound is exclusive, so each die falls in 1..diceSides, e.g. 2 × D6
            // gives two values from 1 to 6. The roll is saved with the state, so a resumed session
            // shows it too.
            Button(onClick = {
                onSave(state.copy(lastDice = List(state.diceCount) { Random.nextInt(1, state.diceSides + 1) }))
            }) { Icon(Icons.Filled.Casino, null); Spacer(Modifier.width(8.dp)); Text("Roll ${state.diceCount} × D${state.diceSides}") }
        }
    }
}

// --- Finish form: captured scores + winner flags + notes ---
@Composable
private fun FinishForm(
    players: List<String>,
    initialScores: Map<String, Int>,
    error: String?,
    onBack: () -> Unit,
    onSave: (FinishRequest) -> Job,
    modifier: Modifier,
) {
    // Rows are built once from players, with scores prefilled from the tracker as text; a player
    // with no tracked score gets an empty field.
    val rows = remember {
        mutableStateListOf<PlayerRow>().apply {
            players.forEach { p -> add(PlayerRow(p, initialScores[p]?.toString() ?: "", false)) }
        }
    }
    var notes by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }

    Column(
        modifier
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Who won?", style = MaterialTheme.typography.titleLarge)
        rows.forEach { row ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(row.name, modifier = Modifier.weight(1f),
                        fontWeight = if (row.isWinner) FontWeight.Bold else FontWeight.Normal)
                    OutlinedTextField(
                        value = row.score, onValueChange = { v -> row.score = v.filter { it.isDigit() || it == '-' }.take(7) },
                        modifier = Modifier.width(120.dp), label = { Text("Score") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    // Winner flags toggle independently, so any number of players can be marked.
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
        OutlinedTextField(value = notes, onValueChange = { notes = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Notes (optional)") })

        // Shows the message set by the screen when finishSession fails.
        if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
        // Setting saving disables the button until the request ends, so one request is sent per tap.
        Button(
            onClick = {
                saving = true
                onSave(FinishRequest(
                    notes = notes.trim().ifBlank { null },
                    players = rows.map { PlayerInput(it.name, it.score.toIntOrNull(), it.isWinner) },
                    null,
                )).invokeOnCompletion { saving = false }
            },
            modifier = Modifier.fillMaxWidth(), enabled = !saving,
        ) { Text(if (saving) "Saving…" else "Save play") }
        // Returns to the companion view; the session and its widget state are left as they were.
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Back") }
    }
}

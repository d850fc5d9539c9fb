/*
 * Lets the user choose a player count, a time cap and a genre, then asks the games repository for
 * one suggestion and shows it as a card, a no-match card or an error line. All screen state lives
 * in remembered variables inside PlayScreen. suggest() reads the current filters in a coroutine on
 * the composition's scope and writes the result back into that state, which drives recomposition.
 * SuggestionCard holds no state: it reports taps through its callbacks, and "Another one" calls
 * the same suggest() with whatever filters are set at that moment.
 */
package app.baseline.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.GameDto
import app.baseline.util.ApiResult
import kotlinx.coroutines.launch

/**
 * Each pair is a chip label and the minute cap passed to repo.suggest; null is the "Any time"
 * chip, which starts selected because maxMinutes starts as null.
 */
private val TIME_OPTIONS = listOf(
    "Any time" to null, "≤30 min" to 30, "≤45 min" to 45, "≤60 min" to 60,
    "≤90 min" to 90, "≤2 hrs" to 120,
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayScreen(onOpenGame: (String) -> Unit) {
    // Looked up again on every recomposition rather than remembered.
    val repo = ServiceLocator.gamesRepository
    // Coroutines launched here are cancelled when PlayScreen leaves the composition, so a pending
    // request's result is then never written.
    val scope = rememberCoroutineScope()
    // Kept as text so the field can be empty; suggest() converts it with toIntOrNull, so "" sends
    // null and "04" sends 4.
    var players by remember { mutableStateOf("") }
    // null means no cap is sent; it matches the "Any time" chip.
    var maxMinutes by remember { mutableStateOf<Int?>(null) }
    // null means no genre is sent; it matches the "Any" chip.
    var genre by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var suggested by remember { mutableStateOf<GameDto?>(null) }
    var reason by remember { mutableStateOf("") }
    // Tells an answered request with no game apart from the start state, where nothing has been
    // asked yet; both have suggested as null.
    var noMatch by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Only error and noMatch are reset, so an earlier suggestion stays on screen until a new
    // result replaces it. On Error, suggested and reason keep their old values. A tap on Another
    // one while a request runs does nothing, as Suggest is disabled then.
    fun suggest() {
        // isLoading is set before the launch, so a second call during a request returns here and
        // only one request runs at a time.
        if (isLoading) return
        isLoading = true; error = null; noMatch = false
        scope.launch {
            when (val r = repo.suggest(players.toIntOrNull(), maxMinutes, genre)) {
                is ApiResult.Success -> {
                    // A successful reply with a null game clears any earlier card, and the next
                    // line turns on the no-match card instead.
                    suggested = r.data.game
                    reason = r.data.reason
                    noMatch = r.data.game == null
                }
                is ApiResult.Error -> error = r.message
            }
            // Runs after either branch, which enables Suggest again and lets "Another one" start a
            // new request.
            isLoading = false
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("What to play") }) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                "Tell me the mood and I'll pick something off your shelf.",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // The number keyboard is only a hint; the filter below is what enforces the input, so
            // a pasted "1a23" becomes "12".
            OutlinedTextField(
                value = players,
                // Digits only, at most two of them
                onValueChange = { players = it.filter(Char::isDigit).take(2) },
                label = { Text("Players") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )

            Text("Time", style = MaterialTheme.typography.labelLarge)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selection compares nullable Ints, so the pair holding null is selected exactly
                // when maxMinutes is null.
                items(TIME_OPTIONS) { (label, value) ->
                    FilterChip(
                        selected = maxMinutes == value,
                        onClick = { maxMinutes = value },
                        label = { Text(label) },
                    )
                }
            }

            Text("Genre", style = MaterialTheme.typography.labelLarge)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The null choice sits ahead of the genre chips, and selecting it clears the
                // filter.
                item {
                    FilterChip(
                        selected = genre == null,
                        onClick = { genre = null },
                        label = { Text("Any") },
                    )
                }
                // The genre key is both the lazy item key and the value sent as the filter, so
                // ALL_GENRES must not repeat a key, since LazyRow rejects duplicate keys.
                items(ALL_GENRES, key = { it.key }) { g ->
                    FilterChip(
                        selected = genre == g.key,
                        onClick = { genre = g.key },
                        label = { Text(g.key) },
                    )
                }
            }

            Button(
                onClick = ::suggest,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
            ) {
                Text("Suggest a game")
            }

            // On failure this shows above the spinner and any older card, because suggested and
            // reason are left as they were.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // Appears between the button and the previous result, which stays visible while the
            // new request runs.
            if (isLoading) Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }

            // A local copy lets the null check smart-cast, which the delegated var does not allow.
            val game = suggested
            if (game != null) {
                // onOpen captures this game's id, so an open always goes to the game being shown.
                SuggestionCard(
                    dto = game,
                    reason = reason,
                    onOpen = { onOpenGame(game.id) },
                    onSuggestAgain = ::suggest,
                )
            } else if (noMatch) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Nothing on your shelf matches that.",
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

@Composable
private fun SuggestionCard(
    dto: GameDto,
    reason: String,
    onOpen: () -> Unit,
    onSuggestAgain: () -> Unit,
) {
    // The whole card and the Open button both call onOpen.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "How about…",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            // The artwork fills the card's width at BOX_RATIO and is clipped to rounded corners.
            GameBox(
                dto,
                0,
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(BOX_RATIO)
                    .clip(RoundedCornerShape(8.dp)),
            )
            Column {
                Text(dto.name, style = MaterialTheme.typography.headlineSmall)
                Text(
                    gameSummary(dto),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A blank reason, such as an empty string from the repository, shows no line at all.
            if (reason.isNotBlank()) {
                Text(
                    reason,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onOpen) { Text("Open") }
                // Calls the parent's suggest(), so this card stays on screen until a new result
                // replaces it.
                TextButton(onClick = onSuggestAgain) { Text("Another one") }
            }
        }
    }
}

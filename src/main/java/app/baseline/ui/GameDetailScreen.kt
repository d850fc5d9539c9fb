/*
 * Shows one game's detail screen. It fetches the game through the games repository, then lets the
 * user edit its details, upload or remove a box photo, delete it, and open its rules, play log or
 * expansions. GameDetailScreen keeps the loaded GameDto in remembered state, along with busy,
 * error, editing and delete-confirmation flags. A successful get, update, photo upload or photo
 * removal replaces the whole game with the copy the repository returns. Photos arrive in two
 * steps: a pick or camera shot leaves through callbacks, and the cropped bytes come back as
 * pendingPhoto, which an effect uploads before calling onPhotoConsumed.
 */
package app.baseline.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.mutableIntStateOf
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
import app.baseline.data.dto.GameUpsertRequest
import app.baseline.util.ApiResult
import kotlinx.coroutines.launch

/**
 * Owns all screen state and passes navigation out through the callbacks. refreshKey is a plain
 * number whose only job here is to key the load effect, so the caller can force a refetch by
 * changing it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GameDetailScreen(
    gameId: String,
    refreshKey: Int,
    onBack: () -> Unit,
    /** The game was removed — back out to the library. */
    onDeleted: () -> Unit,
    onOpenRules: () -> Unit,
    onOpenPlays: () -> Unit,
    onStartPlaying: () -> Unit,
    /** Add an expansion under this (base) game. */
    onAddExpansion: (String) -> Unit,
    /** Open another game's detail screen (e.g. from an expansion tile). */
    onOpenGame: (String) -> Unit,
    /** Launch the camera for a box photo. */
    onTakeBoxPhoto: () -> Unit,
    /** A picked library photo, headed for the crop flow. */
    onFramePhoto: (Uri) -> Unit,
    /** Bytes returned from the crop flow, waiting to upload. */
    pendingPhoto: ByteArray?,
    /** Called once [pendingPhoto] has been through the upload below. */
    onPhotoConsumed: () -> Unit,
) {
    val repo = ServiceLocator.gamesRepository
    // removePhoto, save and the delete confirmation launch their repository calls here. The scope
    // is tied to this composition, so pending calls are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Picks a library photo and hands it to the crop flow.
    val framePhoto = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) onFramePhoto(uri)
    }

    // Null until the first load succeeds; the Scaffold body uses this to choose between the
    // loading or error view and the full screen.
    var game by remember { mutableStateOf<GameDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set around upload, removal and save; the photo buttons and the Remove photo button are
    // disabled while it is true, and a spinner is shown.
    var busy by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var confirmingDelete by remember { mutableStateOf(false) }
    // Incremented only after a successful upload or removal, then passed to GameBox and
    // ExpansionsSection, so they receive a new value each time the photo changes, e.g. 0 after
    // load and 1 after the first upload.
    var photoRevision by remember { mutableIntStateOf(0) }

    // Stores either the fetched game or the error message; it does not touch busy, so the first
    // load is signalled only by game still being null.
    suspend fun reload() {
        when (val r = repo.get(gameId)) {
            is ApiResult.Success -> game = r.data
            is ApiResult.Error -> error = r.message
        }
    }

    // Clears any old error before starting, so a message shown after this call belongs to this
    // removal.
    fun removePhoto() {
        busy = true
        error = null
        scope.launch {
            when (val r = repo.deletePhoto(gameId)) {
                is ApiResult.Success -> {
                    game = r.data
                    // The returned game replaces the local copy, and the revision bump tells photo
                    // consumers that the image changed even though gameId did not.
                    photoRevision++
                }
                is ApiResult.Error -> error = r.message
            }
            busy = false
        }
    }

    // Closes the edit card only on success; on failure editing stays true, so the card and the
    // user's typed values remain in place beside the error.
    fun save(request: GameUpsertRequest) {
        busy = true
        error = null
        scope.launch {
            when (val r = repo.update(gameId, request)) {
                is ApiResult.Success -> {
                    game = r.data
                    editing = false
                }
                is ApiResult.Error -> error = r.message
            }
            busy = false
        }
    }

    // Runs on first composition and again whenever gameId or refreshKey changes, which cancels any
    // load still running for the old key.
    LaunchedEffect(gameId, refreshKey) { reload() }
    // Uploads a cropped photo as soon as the crop flow hands it over.
    LaunchedEffect(pendingPhoto) {
        // pendingPhoto is also the effect key, so the effect runs again when the caller resets it
        // to null after onPhotoConsumed; that run stops here. Arrays compare by identity, so each
        // new ByteArray instance starts an upload, even with identical contents.
        val bytes = pendingPhoto ?: return@LaunchedEffect
        busy = true
        error = null
        when (val r = repo.uploadPhoto(gameId, bytes)) {
            is ApiResult.Success -> {
                game = r.data
                photoRevision++
            }
            is ApiResult.Error -> error = r.message
        }
        busy = false
        // Runs after either outcome, so the caller is told to let go of the bytes whether or not
        // the upload succeeded.
        onPhotoConsumed()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(game?.name ?: "Game") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    if (game != null) {
                        // Edit and Remove appear only once a game is loaded, so the edit card and
                        // the delete dialog always have a game to show.
                        IconButton(onClick = { editing = !editing }) {
                            Icon(Icons.Filled.Edit, contentDescription = "Edit")
                        }
                        IconButton(onClick = { confirmingDelete = true }) {
                            Icon(Icons.Filled.Delete, contentDescription = "Remove")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { padding ->
        val game = game
        // The local copy of game above shadows the state property so the compiler can smart-cast
        // it to non-null for the rest of the body. Until it loads, the box shows the load error if
        // there is one, otherwise a spinner, and return@Scaffold skips the detail layout.
        if (game == null) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                val err = error
                if (err != null) Text(err) else CircularProgressIndicator()
            }
            return@Scaffold
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            GameBox(
                game,
                photoRevision,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(BOX_RATIO)
                    .clip(MaterialTheme.shapes.large),
            )

            if (game.isExpansion) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.Extension,
                        contentDescription = null,
                        modifier = Modifier.height(18.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = "Expansion for ${game.parentName ?: "another game"}",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Text(game.name, style = MaterialTheme.typography.headlineSmall)
            Text(
                text = buildString {
                    // For example, a game with a year of 1995 renders as the summary text followed
                    // by " · 1995"; with no year, only the summary appears.
                    append(gameSummary(game))
                    game.yearPublished?.let { append(" · $it") }
                },
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Only base games can be started; expansions show no Start playing button.
            if (!game.isExpansion) {
                Button(onClick = onStartPlaying, modifier = Modifier.fillMaxWidth()) {
                    Text("Start playing")
                }
            }

            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedButton(onClick = onTakeBoxPhoto, enabled = !busy) {
                    Text("Take photo")
                }
                // Sends any image type to the system picker; the result goes to the framePhoto
                // launcher above, not straight to upload.
                OutlinedButton(onClick = { framePhoto.launch("image/*") }, enabled = !busy) {
                    Text("Choose photo")
                }
            }

            // Offered only when the loaded game reports a photo, so it hides after a successful
            // removal replaces the game.
            if (game.hasPhoto) {
                TextButton(onClick = { removePhoto() }, enabled = !busy) {
                    Text("Remove photo")
                }
            }

            if (busy) {
                CircularProgressIndicator()
            }
            // Also shows errors that occur after the game has loaded, such as a failed save,
            // upload or delete, below the action buttons.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            if (editing) {
                // EditCard seeds its fields from game when it enters composition. Because a
                // successful save sets editing to false and removes the card, reopening it starts
                // from the saved values.
                EditCard(game) { request -> save(request) }
            }

            Card(
                modifier = Modifier.fillMaxWidth().clickable { onOpenRules() },
            ) {
                Row(
                    modifier = Modifier.padding(16.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.MenuBook,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Rules & FAQs", style = MaterialTheme.typography.titleMedium)
                        Text(
                            text = when {
                                game.isExpansion -> "This expansion's rules and FAQs. The assistant reads the base game's rulebook too."
                                game.expansions.isNotEmpty() -> "Rulebook, pinned FAQs, and help that knows your expansions."
                                else -> "Rulebook PDF, pinned FAQs, and ask-anything help."
                            },
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                }
            }

            // The play log and expansion list belong only to base games.
            if (!game.isExpansion) {
                Card(modifier = Modifier.fillMaxWidth().clickable { onOpenPlays() }) {
                    Text("Play log")
                }

                ExpansionsSection(
                    expansions = game.expansions,
                    refreshKey = photoRevision,
                    onOpenGame = onOpenGame,
                    onAdd = { onAddExpansion(game.name) },
                )
            }
        }
    }

    // Declared outside the Scaffold, so the dialog overlays whatever the body is showing.
    if (confirmingDelete) {
        AlertDialog(
            onDismissRequest = { confirmingDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmingDelete = false
                    scope.launch {
                        // The dialog is already closed when this runs. Success hands off to
                        // onDeleted, while failure leaves the screen open with the message shown
                        // below the action buttons.
                        when (val r = repo.delete(gameId)) {
                            is ApiResult.Success -> onDeleted()
                            is ApiResult.Error -> error = r.message
                        }
                    }
                }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { confirmingDelete = false }) { Text("Cancel") }
            },
            title = { Text(if (game?.isExpansion == true) "Remove this expansion?" else "Remove this game?") },
            text = {
                val g = game
                val name = g?.name ?: "it"
                val expansionCount = g?.expansions?.size ?: 0
                Text(
                    when {
                        // Wording depends on the game kind. For a base game with 1 expansion it
                        // reads "its 1 expansion"; with 3 it reads "its 3 expansions". With none,
                        // the shorter message is used.
                        g?.isExpansion == true ->
                            "This removes $name from ${g.parentName ?: "its base game"}, along with its rulebook and FAQs. This can't be undone."
                        expansionCount > 0 ->
                            "This takes $name off your shelf, along with its $expansionCount expansion${if (expansionCount == 1) "" else "s"} and everything logged against it. This can't be undone."
                        else -> "This takes $name off your shelf. This can't be undone."
                    },
                )
            },
        )
    }
}

/**
 * Lists a base game's expansions, each opening its own detail screen, plus a button to add one.
 */
@Composable
private fun ExpansionsSection(
    expansions: List<GameDto>,
    refreshKey: Int,
    onOpenGame: (String) -> Unit,
    onAdd: () -> Unit,
) {
    // Column of header, optional empty-state hint, one card per expansion, and an add button that
    // is shown whether or not the list is empty.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Extension,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(8.dp))
            Text("Expansions", style = MaterialTheme.typography.titleMedium)
        }

        if (expansions.isEmpty()) {
            Text(
                text = "Got an expansion or DLC for this game? Add it here and it'll tuck in behind the base game on your shelf — with its own rulebook and FAQs.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // Each card opens the expansion by its id through the same callback the parent screen
        // receives; the parent's photo revision is passed to each expansion's GameBox.
        expansions.forEach { expansion ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable { onOpenGame(expansion.id) },
            ) {
                Row(
                    modifier = Modifier.padding(12.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GameBox(
                        expansion,
                        refreshKey,
                        modifier = Modifier
                            .width(96.dp)
                            .aspectRatio(BOX_RATIO)
                            .clip(MaterialTheme.shapes.small),
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = expansion.name,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.weight(1f),
                    )
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                }
            }
        }

        OutlinedButton(onClick = onAdd, modifier = Modifier.fillMaxWidth()) {
            Text("Add expansion")
        }
    }
}

/**
 * Edit form for one game's name, player counts, playtimes and genre. All values live in local
 * state until Save turns them into a single GameUpsertRequest passed to onUpdated.
 */
@Composable
private fun EditCard(
    game: GameDto,
    onUpdated: (GameUpsertRequest) -> Unit,
) {
    var name by remember { mutableStateOf(game.name) }
    // Missing numbers start as empty strings, so the field shows blank rather than "null".
    var minPlayers by remember { mutableStateOf(game.minPlayers?.toString().orEmpty()) }
    var maxPlayers by remember { mutableStateOf(game.maxPlayers?.toString().orEmpty()) }
    var minPlaytime by remember { mutableStateOf(game.minPlaytime?.toString().orEmpty()) }
    var maxPlaytime by remember { mutableStateOf(game.maxPlaytime?.toString().orEmpty()) }
    // Starts from the game's own genre and changes only when a chip is tapped.
    var genre by remember { mutableStateOf(game.genre) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Edit details", style = MaterialTheme.typography.titleMedium)

            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Name") },
                singleLine = true,
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                EditNumber(
                    minPlayers,
                    { minPlayers = it },
                    "Min players",
                    Modifier.weight(1f),
                )
                EditNumber(
                    maxPlayers,
                    { maxPlayers = it },
                    "Max players",
                    Modifier.weight(1f),
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                EditNumber(
                    minPlaytime,
                    { minPlaytime = it },
                    "Min minutes",
                    Modifier.weight(1f),
                )
                EditNumber(
                    maxPlaytime,
                    { maxPlaytime = it },
                    "Max minutes",
                    Modifier.weight(1f),
                )
            }

            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips are keyed by genre key so the row keeps each item's identity stable.
                // Tapping one stores that option's key as the selected genre.
                items(ALL_GENRES, key = { it.key }) { option ->
                    GenreChip(option, genre) { genre = option.key }
                }
            }

            // The name is trimmed before sending. Numeric fields go through toIntOrNull, so an
            // empty field becomes null; e.g. "" for max players is sent as null, while "4" is sent
            // as 4.
            Button(
                onClick = {
                    onUpdated(
                        GameUpsertRequest(
                            name = name.trim(),
                            minPlayers = minPlayers.toIntOrNull(),
                            maxPlayers = maxPlayers.toIntOrNull(),
                            minPlaytime = minPlaytime.toIntOrNull(),
                            maxPlaytime = maxPlaytime.toIntOrNull(),
                            genre = genre,
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = name.isNotBlank(),
            ) {
                Text("Save")
            }
        }
    }
}

/**
 * Numeric text field that accepts only digits. It keeps at most five characters, so values stay at
 * or below 99999 and toIntOrNull on the result cannot overflow an Int.
 */
@Composable
private fun EditNumber(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { new -> onChange(new.filter { it.isDigit() }.take(5)) },
        modifier = modifier,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

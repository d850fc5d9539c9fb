/*
 * Shows a game's rules screen with three tabs: uploaded rulebook PDFs, FAQs, and a
 * question-and-answer chat. Each tab keeps its own remembered state and loads from the games
 * repository in a LaunchedEffect keyed on gameId. Because the when in RulesScreen composes only
 * the selected tab, switching tabs drops the others from composition, so their state is discarded
 * and their data is fetched again on return. The game name, fetched once by GameNameEffect, is
 * used only by the Ask tab's notice. Repository calls run in composition-scoped coroutines and
 * write their results into Compose state, which drives recomposition.
 */
package app.baseline.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.ChatTurnDto
import app.baseline.data.dto.FaqDto
import app.baseline.data.dto.RulesDocDto
import app.baseline.util.ApiResult
import kotlinx.coroutines.launch

/**
 * Tab titles; their order must match the indices handled by the when in RulesScreen: 0 is the
 * rulebook, 1 the FAQs, and any other index the Ask tab.
 */
private val TABS = listOf("Rulebook", "FAQs", "Ask")

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun RulesScreen(gameId: String, onBack: () -> Unit) {
    // Held with plain remember rather than rememberSaveable, so the selected tab is not written to
    // saved instance state.
    var tab by remember { mutableIntStateOf(0) }
    // Fallback text for the Ask tab's notice; it stays in place if the game lookup fails.
    var gameName by remember { mutableStateOf("this game") }
    GameNameEffect(gameId) { gameName = it }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Default.ArrowBack, "Back") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = tab) {
                TABS.forEachIndexed { i, title ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) })
                }
            }
            // The else branch means any index other than 0 or 1 shows the Ask tab.
            when (tab) {
                0 -> RulebookTab(gameId)
                1 -> FaqsTab(gameId)
                else -> AskTab(gameId, gameName)
            }
        }
    }
}

// Looks up the game once per id and reports its name.
@Composable
private fun GameNameEffect(gameId: String, onName: (String) -> Unit) {
    // Keyed on gameId, so a new id cancels a running lookup and starts another; an Error result is
    // ignored, leaving the caller's fallback name.
    LaunchedEffect(gameId) {
        when (val r = ServiceLocator.gamesRepository.get(gameId)) {
            is ApiResult.Success -> onName(r.data.name)
            is ApiResult.Error -> {}
        }
    }
}

@Composable
private fun RulebookTab(gameId: String) {
    val repo = ServiceLocator.gamesRepository
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // null means not yet loaded and shows a spinner; an empty list means loaded with no documents.
    // The holder itself is kept beside the delegate so it can be passed to RulebookDeleteAction.
    val docsState = remember { mutableStateOf<List<RulesDocDto>?>(null) }
    var docs by docsState
    var uploading by remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var openPdf by remember { mutableStateOf<ByteArray?>(null) }

    // On success the list is replaced; on error the current list is kept, or set to empty if
    // nothing had loaded, so the spinner stops and the error text shows. Example: the first fetch
    // fails, docs goes from null to emptyList, and the screen shows the error above the
    // empty-state text.
    suspend fun load() {
        when (val r = repo.rulesDocs(gameId)) {
            is ApiResult.Success -> docs = r.data
            is ApiResult.Error -> { error = r.message; docs = docs ?: emptyList() }
        }
    }
    LaunchedEffect(gameId) { load() }

    // GetContent hands back null when the user leaves the picker without choosing, and in that
    // case nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Disables the upload button and clears any earlier error before the coroutine starts.
        uploading = true; error = null
        scope.launch {
            val info = uriInfo(context, uri)
            // A successful upload triggers a fresh load so the new document appears in the list.
            when (val r = repo.uploadRules(gameId, info.name, info.bytes)) {
                is ApiResult.Success -> load()
                is ApiResult.Error -> error = r.message
            }
            // Runs after either branch, so the button is re-enabled whether the upload succeeded
            // or failed.
            uploading = false
        }
    }

    // While PDF bytes are held, the viewer replaces the whole tab and the early return skips the
    // list below; setting openPdf back to null returns to the list.
    openPdf?.let { bytes ->
        Column(modifier = Modifier.fillMaxSize()) {
            TextButton(onClick = { openPdf = null }) { Icon(Icons.AutoMirrored.Default.ArrowBack, "Back"); Text(" Rulebook") }
            PdfViewer(bytes, Modifier.fillMaxSize())
        }
        return
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The MIME type limits the system picker to PDF files.
        FilledTonalButton(onClick = { picker.launch("application/pdf") }, enabled = !uploading) {
            Icon(Icons.Filled.Upload, contentDescription = null)
            Spacer(Modifier.width(6.dp)); Text("Upload rulebook PDF")
        }
        if (uploading) CircularProgressIndicator()
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        when {
            // docs is a delegated var, so the compiler cannot smart-cast it after the null check,
            // hence the !! in the later branches.
            docs == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            docs!!.isEmpty() -> Text(
                "No rulebook yet. Add the PDF so it's always on hand — and so the assistant can answer from it.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying on id keeps each card's identity stable when a reload reorders or removes
                // documents.
                items(docs!!, key = { it.id }) { doc ->
                    OutlinedCard(modifier = Modifier.fillMaxWidth(), onClick = {
                        scope.launch {
                            // Tapping a card downloads the document; success opens it in the
                            // viewer, failure shows the message above the list.
                            when (val r = repo.downloadRules(gameId, doc.id)) {
                                is ApiResult.Success -> openPdf = r.data
                                is ApiResult.Error -> error = r.message
                            }
                        }
                    }) {
                        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.AutoMirrored.Default.MenuBook, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(10.dp)); Text(doc.filename, Modifier.weight(1f))
                            // RulebookDeleteAction is called during composition and its result is
                            // used as the click handler; it receives the state holders rather than
                            // their current values.
                            IconButton(onClick = RulebookDeleteAction(scope, repo, gameId, doc, docsState, errorState)) { Icon(Icons.Filled.Delete, "Delete rulebook") }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FaqsTab(gameId: String) {
    val repo = ServiceLocator.gamesRepository
    val scope = rememberCoroutineScope()
    // Same null-versus-empty convention as the rulebook list.
    val faqsState = remember { mutableStateOf<List<FaqDto>?>(null) }
    var faqs by faqsState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var showAdd by remember { mutableStateOf(false) }
    // A non-null value opens the edit dialog for that FAQ; the holder is passed to saveFaq and
    // FaqsTabItemContent.
    val editingState = remember { mutableStateOf<FaqDto?>(null) }
    var editing by editingState

    // Same error policy as the rulebook load: keep the current list, or fall back to empty, so the
    // spinner stops.
    suspend fun load() {
        when (val r = repo.faqs(gameId)) {
            is ApiResult.Success -> faqs = r.data
            is ApiResult.Error -> { error = r.message; faqs = faqs ?: emptyList() }
        }
    }
    LaunchedEffect(gameId) { load() }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        FilledTonalButton(onClick = { showAdd = true }) {
            Icon(Icons.Filled.Add, null); Spacer(Modifier.width(6.dp)); Text("Pin a FAQ")
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        when {
            faqs == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            faqs!!.isEmpty() -> Text(
                "Pin the rules you always forget here — they'll be right at the top, and the assistant will treat them as gospel.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Captures the current list once, so the item count, keys and content all index
                // the same snapshot.
                val list = faqs!!
                // Called through a lambda: the compiled class lacks the generic invoke a composable function type is called by.
                items(list.size, key = FaqsTabItemKey({ it.id }, list)) { FaqsTabItemContent(list, scope, repo, gameId, editingState, faqsState, errorState)(this, it) }
            }
        }
    }

    // The add dialog stays on screen until createFaq finishes, then closes whether the call
    // succeeded or failed; success reloads the list.
    if (showAdd) {
        FaqDialog(null, onDismiss = { showAdd = false }) { q, a, p ->
            scope.launch {
                when (val r = repo.createFaq(gameId, q, a, p)) {
                    is ApiResult.Success -> load()
                    is ApiResult.Error -> error = r.message
                }
                showAdd = false
            }
        }
    }
    // The edit dialog receives the FAQ being edited; editing is cleared only after saveFaq
    // returns.
    editing?.let { faq ->
        FaqDialog(faq, onDismiss = { editing = null }) { q, a, p ->
            scope.launch {
                saveFaq(repo, gameId, faq, q, a, p, editingState, faqsState, errorState)
                editing = null
            }
        }
    }
}

@Composable
private fun FaqDialog(existing: FaqDto?, onDismiss: () -> Unit, onSave: (String, String, Boolean) -> Unit) {
    // remember has no key, so the fields take their start values from existing only when the
    // dialog first enters composition; closing it removes it, so the next open starts fresh.
    var q by remember { mutableStateOf(existing?.question ?: "") }
    var a by remember { mutableStateOf(existing?.answer ?: "") }
    // A new FAQ starts pinned; an existing one keeps its current flag.
    var pinned by remember { mutableStateOf(existing?.pinned ?: true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (existing == null) "Pin a FAQ" else "Edit FAQ") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(q, { q = it }, label = { Text("Question") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(a, { a = it }, label = { Text("Answer") }, modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = pinned, onCheckedChange = { pinned = it })
                    Spacer(Modifier.width(8.dp)); Text("Pin to the top")
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(q.trim(), a.trim(), pinned) }, enabled = q.isNotBlank() && a.isNotBlank()) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun AskTab(gameId: String, gameName: String) {
    val repo = ServiceLocator.gamesRepository
    val scope = rememberCoroutineScope()
    // Turns in display order; each role is "user" or "model".
    val messages = remember { mutableStateListOf<ChatTurnDto>() }
    var input by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // -1 means nothing has been pinned yet; only the most recently pinned index is tracked.
    var savedIndex by remember { mutableIntStateOf(-1) }
    val listState = rememberLazyListState()

    // A successful history fetch replaces the local turns; on failure the list stays as it was and
    // no error is shown.
    LaunchedEffect(gameId) {
        val r = repo.chatHistory(gameId)
        if (r is ApiResult.Success) { messages.clear(); messages.addAll(r.data) }
    }
    // Keep the newest turn, or the pending reply, in view.
    LaunchedEffect(messages.size, busy) {
        // Counts the spinner item while busy so the pending reply stays in view. Example: 4 turns
        // and busy gives 5 items, so it scrolls to index 4, the spinner.
        val count = messages.size + if (busy) 1 else 0
        if (count > 0) listState.animateScrollToItem(count - 1)
    }

    fun send() {
        // Ignores blank input and any send while a reply is still pending.
        val q = input.trim(); if (q.isEmpty() || busy) return
        // The history is copied before the question is appended, so the question goes to chat once
        // as q and is not repeated inside history.
        val history = messages.toList()
        // The question appears immediately and the input clears before the network call.
        messages.add(ChatTurnDto("user", q)); input = ""; busy = true; error = null
        scope.launch {
            // A reply is appended as a model turn; on error the question stays without an answer
            // and the message shows below the list.
            when (val r = repo.chat(gameId, q, history)) {
                is ApiResult.Success -> messages.add(ChatTurnDto("model", r.data))
                is ApiResult.Error -> error = r.message
            }
            busy = false
        }
    }

    // Saves the answer at index i, with the user question before it, as a pinned FAQ.
    fun pin(i: Int) {
        // Needs an answer at i and a user turn directly before it. Example: pin(3) uses
        // messages[2] as the question only if its role is "user"; pin(0) returns because
        // getOrNull(-1) is null.
        val answer = messages.getOrNull(i)?.text ?: return
        val q = messages.getOrNull(i - 1)?.takeIf { it.role == "user" }?.text ?: return
        scope.launch {
            // Only a successful save marks the button; failures leave the label unchanged and show
            // no error.
            if (repo.createFaq(gameId, q, answer, true) is ApiResult.Success) savedIndex = i
        }
    }

    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        Text(
            "Answers come from Google Gemini using $gameName's rules; your question is sent to Google. Tap an answer to pin it to your FAQs.",
            modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // weight(1f) lets the list take the height left over after the notice and the input row.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
            state = listState, contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Placeholder shown only when there are no turns and nothing pending; it is not
            // counted in the scroll target, which is 0 in that case.
            if (messages.isEmpty() && !busy) {
                item { Text("Ask a question about the rules.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // Items are addressed by index with no keys, so the indices line up with those used by
            // pin and savedIndex.
            items(messages.size) { idx ->
                val msg = messages[idx]
                val fromUser = msg.role == "user"
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (fromUser) Arrangement.End else Arrangement.Start) {
                    Column(
                        modifier = Modifier.fillMaxWidth(0.9f),
                        horizontalAlignment = if (fromUser) Alignment.End else Alignment.Start,
                    ) {
                        Card(colors = CardDefaults.cardColors(
                            containerColor = if (fromUser) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)) {
                            Text(msg.text, modifier = Modifier.padding(12.dp),
                                color = if (fromUser) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // The pin button appears under every turn whose role is not "user".
                        if (!fromUser) {
                            TextButton(onClick = { pin(idx) }) {
                                Icon(Icons.Filled.PushPin, null, Modifier.height(16.dp)); Spacer(Modifier.width(4.dp))
                                Text(if (savedIndex == idx) "Pinned to FAQs" else "Pin to FAQs")
                            }
                        }
                    }
                }
            }
            // The spinner is the last item while busy, which matches the extra item counted in the
            // scroll effect.
            if (busy) item { CircularProgressIndicator() }
            // The error item comes after the spinner and is not counted in the scroll target.
            error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        }
        // imePadding on the enclosing column keeps this input row above the on-screen keyboard.
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = input, onValueChange = { input = it },
                modifier = Modifier.weight(1f), placeholder = { Text("Ask a rule question") })
            Spacer(Modifier.width(8.dp))
            // The enabled check mirrors the guard in send, so the button is greyed out in exactly
            // the cases send would ignore.
            IconButton(onClick = { send() }, enabled = !busy && input.isNotBlank()) {
                Icon(Icons.AutoMirrored.Default.Send, contentDescription = "Send")
            }
        }
    }
}

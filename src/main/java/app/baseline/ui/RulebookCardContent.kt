package app.baseline.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.baseline.data.GamesRepository
import app.baseline.data.dto.RulesDocDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card body for one rulebook: file name, page count, and the view / regenerate actions.
@Composable
private fun ColumnScope.RulebookCardContent(
    scope: CoroutineScope,
    repository: GamesRepository,
    gameId: String,
    dto: RulesDocDto,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    viewing: MutableState<ByteArray?>,
    docs: MutableState<List<RulesDocDto>>,
) {
    Row(
        modifier = Modifier.padding(14.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight takes the spare width, pushing the actions to the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(dto.filename, style = MaterialTheme.typography.titleMedium)
            // A count of zero or less hides the line.
            if (dto.pages > 0) Text("${dto.pages} pages", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        TextButton(enabled = !busy.value, onClick = {
            scope.launch {
                // Clears the last error before a new attempt.
                busy.value = true; error.value = null
                runCatching {
                    // On failure this keeps its previous value.
                    viewing.value = repository.downloadRulesDocBytes(gameId, dto.id)
                }.onFailure { error.value = it.message }
                // Runs after success or failure, so the View buttons become enabled again either
                // way.
                busy.value = false
            }
        }) { Text("View") }
        // This action neither checks nor sets busy, so it can run during a download.
        IconButton(onClick = {
            scope.launch {
                error.value = null
                runCatching {
                    val updated = repository.refreshRulesSummary(gameId, dto.id)
                    // Only the entry with the same id is swapped, so list order is kept; if that
                    // id is gone, the list stays unchanged.
                    docs.value = docs.value.map { if (it.id == dto.id) updated else it }
                }.onFailure { error.value = it.message }
            }
        }) { Icon(Icons.Default.Refresh, "Regenerate summary") }
    }
}

// One full-width card per rulebook in the list.
private fun LazyListScope.rulebookItemContent(
    items: List<RulesDocDto>,
    scope: CoroutineScope,
    repository: GamesRepository,
    gameId: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    viewing: MutableState<ByteArray?>,
    docs: MutableState<List<RulesDocDto>>,
) {
    // All cards share one busy and one error state, so a single download disables every View
    // button.
    items(items) { item ->
        Card(Modifier.fillMaxWidth()) { RulebookCardContent(scope, repository, gameId, item, busy, error, viewing, docs) }
    }
}

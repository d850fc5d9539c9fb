package app.baseline.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.baseline.data.GamesRepository
import app.baseline.data.dto.FaqDto

import kotlinx.coroutines.CoroutineScope

/**
 * One FAQ's card body: pinned mark, question and answer (tap to edit), and a delete that asks
 * first through [confirmDelete].
 */
@Composable
internal fun FaqCardContent(
    confirmDelete: MutableState<Boolean>,
    faq: FaqDto,
    scope: CoroutineScope,
    repo: GamesRepository,
    gameId: String,
    editing: MutableState<FaqDto?>,
    faqs: MutableState<List<FaqDto>?>,
    error: MutableState<String?>,
) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.weight(1f).clickable(onClick = FaqEditAction(faq, editing)).padding(12.dp)) {
            if (faq.pinned) Text("Pinned", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            Text(faq.question, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp)); Text(faq.answer, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = { confirmDelete.value = true }) { Icon(Icons.Filled.Delete, "Delete FAQ") }
    }
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Delete this FAQ?") },
            text = { Text(faq.question) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    DeleteFaqLauncher(scope, repo, gameId, faq, faqs, error)()
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") } },
        )
    }
}

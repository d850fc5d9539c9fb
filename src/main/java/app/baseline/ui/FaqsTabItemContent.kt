/*
 * Draws one row of the FAQ list as a full-width card and serves as the item lambda a lazy list
 * calls with each index. Every row shares one scope, repository and set of state holders, so
 * edits, reloads and errors from any card land in the same places.
 */
package app.baseline.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.baseline.data.GamesRepository
import app.baseline.data.dto.FaqDto

import kotlinx.coroutines.CoroutineScope

internal class FaqsTabItemContent(
    private val items: List<FaqDto>,
    private val scope: CoroutineScope,
    private val repo: GamesRepository,
    private val gameId: String,
    private val editing: MutableState<FaqDto?>,
    private val faqs: MutableState<List<FaqDto>?>,
    private val error: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if index falls outside items, so the item count given to the list must match
        // items.size.
        val f = items[index]
        // Per-row flag, reset whenever the row shows a different FAQ
        val confirmDelete = remember(f.id) { mutableStateOf(false) }
        Card(modifier = Modifier.fillMaxWidth()) {
            FaqCardContent(confirmDelete, f, scope, repo, gameId, editing, faqs, error)
        }
    }
}

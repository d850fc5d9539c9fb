/*
 * Wraps a FAQ delete as a no-argument function: each call starts a coroutine in the captured scope
 * that runs deleteFaqAndReload with the captured repository, game id, FAQ and state holders.
 */
package app.baseline.ui

import androidx.compose.runtime.MutableState
import app.baseline.data.GamesRepository
import app.baseline.data.dto.FaqDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "Delete this FAQ" lambda inside [FaqsTab].
 * Launches a coroutine that calls [deleteFaqAndReload].
 */
internal class DeleteFaqLauncher(
    private val scope: CoroutineScope,
    private val repo: GamesRepository,
    private val gameId: String,
    private val faq: FaqDto,
    private val faqs: MutableState<List<FaqDto>?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so the delete and any reload or error update happen later and
        // are dropped if the scope is cancelled first.
        scope.launch { deleteFaqAndReload(repo, gameId, faq, faqs, error) }
    }
}

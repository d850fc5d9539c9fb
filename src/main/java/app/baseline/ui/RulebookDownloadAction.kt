/*
 * Click handler that starts a rulebook download. It marks the screen busy and clears any old error
 * before returning, then launches downloadRulebook, which sets viewing or error and lowers busy
 * when the request finishes.
 */
package app.baseline.ui

import androidx.compose.runtime.MutableState

import app.baseline.data.GamesRepository
import app.baseline.data.dto.RulesDocDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RulebookDownloadAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val repo: GamesRepository,
    private val gameId: String,
    private val d: RulesDocDto,
    private val viewing: MutableState<ByteArray?>,
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        error.value = null
        scope.launch { downloadRulebook(repo, gameId, d, viewing, error, busy) }
    }
}

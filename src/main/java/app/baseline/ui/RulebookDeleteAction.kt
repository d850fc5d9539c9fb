/*
 * Wraps a rulebook delete as a no-argument click handler. It launches deleteRulebook in the given
 * scope and returns at once, so the caller's state changes only after the request finishes.
 */
package app.baseline.ui

import androidx.compose.runtime.MutableState

import app.baseline.data.GamesRepository
import app.baseline.data.dto.RulesDocDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RulebookDeleteAction(
    private val scope: CoroutineScope,
    private val repo: GamesRepository,
    private val gameId: String,
    private val d: RulesDocDto,
    private val docs: MutableState<List<RulesDocDto>?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { deleteRulebook(repo, gameId, d, docs, error) }
    }
}

/*
 * Deletes one rules document by its id. On success it passes the docs and error holders to
 * reloadRulebook; on failure it only records the error message and leaves docs as they are.
 */
package app.baseline.ui

import androidx.compose.runtime.MutableState

import app.baseline.data.GamesRepository
import app.baseline.data.dto.RulesDocDto
import app.baseline.util.ApiResult

internal suspend fun deleteRulebook(
    repo: GamesRepository,
    gameId: String,
    d: RulesDocDto,
    docs: MutableState<List<RulesDocDto>?>,
    error: MutableState<String?>,
) {
    when (val r = repo.deleteRules(gameId, d.id)) {
        is ApiResult.Success -> {
            reloadRulebook(repo, gameId, docs, error)
        }
        is ApiResult.Error -> error.value = r.message
    }
}

/*
 * Downloads a rules document's bytes into viewing, or puts its error message into error.
 */
package app.baseline.ui

import androidx.compose.runtime.MutableState

import app.baseline.data.GamesRepository
import app.baseline.data.dto.RulesDocDto
import app.baseline.util.ApiResult

internal suspend fun downloadRulebook(
    repo: GamesRepository, gameId: String, d: RulesDocDto,
    viewing: MutableState<ByteArray?>, error: MutableState<String?>, busy: MutableState<Boolean>,
) {
    when (val r = repo.downloadRules(gameId, d.id)) {
        is ApiResult.Success -> viewing.value = r.data
        is ApiResult.Error -> error.value = r.message
    }
    // Reached after either result, so busy is lowered on success and on failure alike.
    busy.value = false
}

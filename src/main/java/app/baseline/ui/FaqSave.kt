/*
 * Saves an edited FAQ under its existing id with the new question, answer and pinned flag. On
 * success it closes the editor and calls reloadFaqs; on failure it only sets the error text.
 */
package app.baseline.ui

import androidx.compose.runtime.MutableState

import app.baseline.data.GamesRepository
import app.baseline.data.dto.FaqDto
import app.baseline.data.dto.FaqUpsertRequest
import app.baseline.util.ApiResult

internal suspend fun saveFaq(
    repo: GamesRepository, gameId: String, f: FaqDto, q: String, a: String,
    pinned: Boolean, editing: MutableState<FaqDto?>, faqs: MutableState<List<FaqDto>?>,
    error: MutableState<String?>,
) {
    when (val r = repo.updateFaq(gameId, f.id, FaqUpsertRequest(q, a, pinned))) {
        is ApiResult.Success -> {
            editing.value = null
            reloadFaqs(repo, gameId, faqs, error)
        }
        is ApiResult.Error -> error.value = r.message
    }
}

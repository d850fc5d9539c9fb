package app.baseline.ui

import androidx.compose.runtime.MutableState
import app.baseline.data.GamesRepository
import app.baseline.data.dto.FaqDto
import app.baseline.util.ApiResult

/**
 * Deletes [faq] from the repository and, on success, reloads the FAQ list.
 * On failure the error message is stored in [error].
 */
internal suspend fun deleteFaqAndReload(
    repo: GamesRepository,
    gameId: String,
    faq: FaqDto,
    faqs: MutableState<List<FaqDto>?>,
    error: MutableState<String?>,
) {
    // The list reloads only after the delete succeeds. On error, faqs keeps its old contents and
    // error receives the message.
    when (val result = repo.deleteFaq(gameId, faq.id)) {
        is ApiResult.Success -> reloadFaqs(repo, gameId, faqs, error)
        is ApiResult.Error -> error.value = result.message
    }
}

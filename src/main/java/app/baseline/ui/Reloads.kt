package app.baseline.ui

import androidx.compose.runtime.MutableState

import app.baseline.data.GamesRepository
import app.baseline.data.WishlistRepository
import app.baseline.data.dto.FaqDto
import app.baseline.data.dto.RulesDocDto
import app.baseline.data.dto.WishlistItemDto
import app.baseline.util.ApiResult

// Each reload puts a fresh copy into its state; on error the shown data stays and the message is
// set.

internal suspend fun reloadFaqs(
    repo: GamesRepository,
    gameId: String,
    faqs: MutableState<List<FaqDto>?>,
    error: MutableState<String?>,
) = repo.faqs(gameId).into(faqs, error)

internal suspend fun reloadRulebook(
    repo: GamesRepository,
    gameId: String,
    docs: MutableState<List<RulesDocDto>?>,
    error: MutableState<String?>,
) = repo.rulesDocs(gameId).into(docs, error)

internal suspend fun reload(
    repo: GamesRepository,
    gameId: String,
    docs: MutableState<List<RulesDocDto>>,
    error: MutableState<String>,
) = repo.rulesDocs(gameId).into(docs, error)

internal suspend fun reload(
    repo: WishlistRepository,
    itemId: String,
    itemState: MutableState<WishlistItemDto?>,
    errorState: MutableState<String?>,
) = repo.get(itemId).into(itemState, errorState)

private fun <T> ApiResult<T>.into(data: MutableState<in T>, error: MutableState<in String>) {
    when (this) {
        is ApiResult.Success -> data.value = this.data
        is ApiResult.Error -> error.value = message
    }
}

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
) {
    when (val r = repo.faqs(gameId)) {
        is ApiResult.Success -> faqs.value = r.data
        is ApiResult.Error -> error.value = r.message
    }
}

internal suspend fun reloadRulebook(
    repo: GamesRepository,
    gameId: String,
    docs: MutableState<List<RulesDocDto>?>,
    error: MutableState<String?>,
) {
    when (val r = repo.rulesDocs(gameId)) {
        is ApiResult.Success -> docs.value = r.data
        is ApiResult.Error -> error.value = r.message
    }
}

internal suspend fun reload(
    repo: GamesRepository,
    gameId: String,
    docs: MutableState<List<RulesDocDto>>,
    error: MutableState<String>,
) {
    when (val r = repo.rulesDocs(gameId)) {
        is ApiResult.Success -> docs.value = r.data
        is ApiResult.Error -> error.value = r.message
    }
}

internal suspend fun reload(
    repo: WishlistRepository,
    itemId: String,
    itemState: MutableState<WishlistItemDto?>,
    errorState: MutableState<String?>,
) {
    when (val r = repo.get(itemId)) {
        is ApiResult.Success -> itemState.value = r.data
        is ApiResult.Error -> errorState.value = r.message
    }
}

/*
 * Records a price and its source for one item through the repository; success closes the add-price
 * form and calls reload, and failure stores the message.
 */
package app.baseline.ui

import androidx.compose.runtime.MutableState

import app.baseline.data.WishlistRepository
import app.baseline.data.dto.WishlistItemDto
import app.baseline.util.ApiResult

internal suspend fun addWishlistPrice(
    repo: WishlistRepository,
    itemId: String,
    pence: Int,
    source: String,
    showAddPrice: MutableState<Boolean>,
    itemState: MutableState<WishlistItemDto?>,
    errorState: MutableState<String?>,
) {
    when (val result = repo.addPrice(itemId, pence, source)) {
        is ApiResult.Success -> {
            // The form is cleared only on success, so a failed add leaves it open.
            showAddPrice.value = false
            reload(repo, itemId, itemState, errorState)
        }
        is ApiResult.Error -> errorState.value = result.message
    }
}

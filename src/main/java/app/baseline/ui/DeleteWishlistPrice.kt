/*
 * Deletes one price entry from an item by the entry's id; success calls reload with the same item
 * id and states, and failure only sets errorState.
 */
package app.baseline.ui

import androidx.compose.runtime.MutableState

import app.baseline.data.WishlistRepository
import app.baseline.data.dto.PriceEntryDto
import app.baseline.data.dto.WishlistItemDto
import app.baseline.util.ApiResult

internal suspend fun deleteWishlistPrice(
    repo: WishlistRepository,
    itemId: String,
    price: PriceEntryDto,
    itemState: MutableState<WishlistItemDto?>,
    errorState: MutableState<String?>,
) {
    // Only the entry's id is passed to the repository.
    when (val result = repo.deletePrice(itemId, price.id)) {
        is ApiResult.Success -> reload(repo, itemId, itemState, errorState)
        is ApiResult.Error -> errorState.value = result.message
    }
}

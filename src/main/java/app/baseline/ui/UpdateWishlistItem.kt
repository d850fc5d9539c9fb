/*
 * Updates an existing item through the repository and, on success, puts the returned item straight
 * into itemState rather than calling reload.
 */
package app.baseline.ui

import androidx.compose.runtime.MutableState

import app.baseline.data.WishlistRepository
import app.baseline.data.dto.WishlistItemDto
import app.baseline.data.dto.WishlistUpsertRequest
import app.baseline.util.ApiResult

internal suspend fun updateWishlistItem(
    repo: WishlistRepository,
    itemId: String,
    req: WishlistUpsertRequest,
    itemState: MutableState<WishlistItemDto?>,
    editingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    when (val result = repo.update(itemId, req)) {
        is ApiResult.Success -> {
            itemState.value = result.data
            // Editing ends only on success; after an error it stays on, and errorState holds the
            // message.
            editingState.value = false
        }
        is ApiResult.Error -> errorState.value = result.message
    }
}

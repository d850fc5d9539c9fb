/*
 * Deletes one link from an item by the link's id; success calls reload with the same item id and
 * states, and failure only sets errorState.
 */
package app.baseline.ui

import androidx.compose.runtime.MutableState

import app.baseline.data.WishlistRepository
import app.baseline.data.dto.WishlistItemDto
import app.baseline.data.dto.WishlistLinkDto
import app.baseline.util.ApiResult

internal suspend fun deleteWishlistLink(
    repo: WishlistRepository,
    itemId: String,
    link: WishlistLinkDto,
    itemState: MutableState<WishlistItemDto?>,
    errorState: MutableState<String?>,
) {
    // Only the link's id is passed to the repository.
    when (val result = repo.deleteLink(itemId, link.id)) {
        is ApiResult.Success -> reload(repo, itemId, itemState, errorState)
        is ApiResult.Error -> errorState.value = result.message
    }
}

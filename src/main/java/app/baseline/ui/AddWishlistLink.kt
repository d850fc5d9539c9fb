/*
 * Asks the repository to add a link to one item; success closes the add-link form and calls
 * reload, and failure stores the message in errorState.
 */
package app.baseline.ui

import androidx.compose.runtime.MutableState

import app.baseline.data.WishlistRepository
import app.baseline.data.dto.WishlistItemDto
import app.baseline.util.ApiResult

internal suspend fun addWishlistLink(
    repo: WishlistRepository,
    itemId: String,
    label: String,
    url: String,
    showAddLink: MutableState<Boolean>,
    itemState: MutableState<WishlistItemDto?>,
    errorState: MutableState<String?>,
) {
    when (val result = repo.addLink(itemId, label, url)) {
        is ApiResult.Success -> {
            // The form is closed only on success, so a failed add leaves it open.
            showAddLink.value = false
            reload(repo, itemId, itemState, errorState)
        }
        is ApiResult.Error -> errorState.value = result.message
    }
}

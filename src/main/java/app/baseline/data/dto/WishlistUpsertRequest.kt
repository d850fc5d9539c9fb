/*
 * Only name is required and every other field defaults to null; unlike WishlistItemDto, genre may
 * be null and there is no id, sortIndex, links or prices.
 */
package app.baseline.data.dto

data class WishlistUpsertRequest(
    val name: String,
    val bggId: Int? = null,
    val genre: String? = null,
    val thumbnailUrl: String? = null,
    val spineColor: String? = null,
    val notes: String? = null
)

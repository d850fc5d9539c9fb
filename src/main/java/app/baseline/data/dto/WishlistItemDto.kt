/*
 * Immutable data holder for one wishlist entry, bundling its labelled links and price entries with
 * nullable latest and lowest prices held as Int.
 */
package app.baseline.data.dto

data class WishlistItemDto(
    val id: String,
    val name: String,
    val bggId: Int?,
    val genre: String,
    val thumbnailUrl: String?,
    val spineColor: String?,
    val notes: String?,
    val sortIndex: Int,
    val links: List<WishlistLinkDto>,
    val prices: List<PriceEntryDto>,
    val latestPricePence: Int?,
    val latestCurrency: String?,
    val lowestPricePence: Int?
)

/*
 * Holds one labelled URL; id, label and url are all non-null Strings.
 */
package app.baseline.data.dto

data class WishlistLinkDto(
    val id: String,
    val label: String,
    val url: String
)

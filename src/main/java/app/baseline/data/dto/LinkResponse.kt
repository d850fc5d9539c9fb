/*
 * Wraps a single WishlistLinkDto in one link field.
 */
package app.baseline.data.dto

data class LinkResponse(val link: WishlistLinkDto)

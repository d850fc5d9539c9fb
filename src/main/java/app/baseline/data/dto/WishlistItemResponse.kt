/*
 * Wraps a single WishlistItemDto in an object whose only field is item.
 */
package app.baseline.data.dto

data class WishlistItemResponse(val item: WishlistItemDto)

/*
 * Wraps a list of WishlistItemDto values under one items field; the list may be empty.
 */
package app.baseline.data.dto

data class WishlistItemsResponse(val items: List<WishlistItemDto>)

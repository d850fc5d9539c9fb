/*
 * Wraps each wishlist endpoint of api in safeCall with errorAdapter, then uses the private map
 * helper to pull the one field each caller needs out of the response envelope. Errors pass through
 * unchanged. The class keeps no state beyond its two constructor dependencies.
 */
package app.baseline.data

import app.baseline.data.dto.ErrorEnvelope
import app.baseline.data.dto.LinkRequest
import app.baseline.data.dto.PriceEntryDto
import app.baseline.data.dto.PriceRequest
import app.baseline.data.dto.WishlistItemDto
import app.baseline.data.dto.WishlistLinkDto
import app.baseline.data.dto.WishlistUpsertRequest
import app.baseline.util.ApiResult
import app.baseline.util.safeCall
import com.squareup.moshi.JsonAdapter

/** Repository wrapper for wishlist CRUD + acquire + links + prices.  */
class WishlistRepository(
    private val api: ApiService,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {
    suspend fun list(): ApiResult<List<WishlistItemDto>> =
        safeCall(errorAdapter) { api.wishlist() }.map { it.items }

    suspend fun get(id: String): ApiResult<WishlistItemDto> =
        safeCall(errorAdapter) { api.wishlistItem(id) }.map { it.item }

    suspend fun create(body: WishlistUpsertRequest): ApiResult<WishlistItemDto> =
        safeCall(errorAdapter) { api.createWishlistItem(body) }.map { it.item }

    suspend fun update(id: String, body: WishlistUpsertRequest): ApiResult<WishlistItemDto> =
        safeCall(errorAdapter) { api.updateWishlistItem(id, body) }.map { it.item }

    /**
     * Mapping to Unit drops the response body, so callers learn only whether the delete succeeded
     * or what error came back.
     */
    suspend fun delete(id: String): ApiResult<Unit> =
        safeCall(errorAdapter) { api.deleteWishlistItem(id) }.map { Unit }

    /**
     * Acquiring yields only the gameId string from the response.
     */
    suspend fun acquire(id: String): ApiResult<String> =
        safeCall(errorAdapter) { api.acquireWishlistItem(id) }.map { it.gameId }

    suspend fun addLink(id: String, label: String, url: String): ApiResult<WishlistLinkDto> =
        safeCall(errorAdapter) { api.addLink(id, LinkRequest(label, url)) }.map { it.link }

    suspend fun deleteLink(id: String, linkId: String): ApiResult<Unit> =
        safeCall(errorAdapter) { api.deleteLink(id, linkId) }.map { Unit }

    /**
     * The price is passed as a whole number of pence, for example 1299 rather than 12.99,
     * alongside a source label.
     */
    suspend fun addPrice(id: String, pricePence: Int, source: String): ApiResult<PriceEntryDto> =
        safeCall(errorAdapter) {
            api.addPrice(id, PriceRequest(pricePence = pricePence, source = source))
        }.map { it.price }

    suspend fun deletePrice(id: String, priceId: String): ApiResult<Unit> =
        safeCall(errorAdapter) { api.deletePrice(id, priceId) }.map { Unit }

    /**
     * Only Success runs transform. Error is returned as the same instance, so its details reach
     * the caller untouched.
     */
    private inline fun <T, R> ApiResult<T>.map(transform: (T) -> R): ApiResult<R> = when (this) {
        is ApiResult.Success -> ApiResult.Success(transform(data))
        is ApiResult.Error -> this
    }
}

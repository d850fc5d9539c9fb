/*
 * Wraps a single price entry in a response object.
 */
package app.baseline.data.dto

data class PriceResponse(
    val price: PriceEntryDto,
)

/*
 * Describes one recorded price, given as a whole number of pence with its currency, an optional
 * source and a timestamp string.
 */
package app.baseline.data.dto

data class PriceEntryDto(
    val id: String,
    val pricePence: Int,
    val currency: String,
    val source: String?,
    val seenAt: String,
)

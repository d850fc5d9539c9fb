package app.baseline.data.dto

// Price endpoints
data class PriceRequest(
    val pricePence: Int,
    val currency: String? = null,
    val source: String? = null,
    val seenAt: String? = null,
)

/*
 * Supplies the pieces for showing a wishlist item: its artwork, a price-history sparkline, and
 * price and date text. WishlistBox loads a thumbnail URL through ServiceLocator's shared image
 * loader and otherwise draws a GameSpine from the item's fields. Sparkline plots each entry's
 * pricePence on a Canvas, scaled to that history's own minimum and maximum. formatPrice relies on
 * currencySymbol, and formatDate reuses the file-level UK formatter.
 */
package app.baseline.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.PriceEntryDto
import app.baseline.data.dto.WishlistItemDto
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Day without a leading zero, abbreviated English month name and four-digit year.
 */
private val DATE_OUT = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK)

/** Renders a wishlist item's artwork: its thumbnail when it has one, otherwise a
 *  [GameSpine] built from the item's name, genre and spine colour. */
@Composable
fun WishlistBox(item: WishlistItemDto, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        val thumbnail = item.thumbnailUrl
        if (thumbnail != null) {
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(thumbnail).crossfade(true).build(),
                contentDescription = item.name,
                imageLoader = ServiceLocator.imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            GameSpine(
                item.name,
                item.genre,
                item.spineColor,
            )
        }
    }
}

/** A price history rendered as a sparkline. */
@Composable
fun Sparkline(prices: List<PriceEntryDto>, modifier: Modifier = Modifier) {
    val color = MaterialTheme.colorScheme.primary
    val values = prices.map { it.pricePence }
    Canvas(modifier) {
        if (values.isEmpty()) return@Canvas
        val min = values.min()
        val max = values.max()
        // A floor of 1 avoids dividing by zero when every price is equal; each point then sits on
        // the bottom padded line.
        val range = (max - min).coerceAtLeast(1)
        // Points span the full width, e.g. width 300 with 4 prices gives x at 0, 100, 200 and 300.
        val stepX = if (values.size > 1) size.width / (values.size - 1) else 0f
        val pad = size.height * 0.12f
        // Inverts the axis so higher prices sit higher, with 12% padding at top and bottom; e.g.
        // height 100, min 1000, max 2000: 1000 maps to 88 and 2000 maps to 12.
        fun y(v: Int) = size.height - pad - ((v - min).toFloat() / range) * (size.height - 2 * pad)
        // A single price has no line to draw, so one centred dot stands for it.
        if (values.size == 1) {
            drawCircle(color, radius = 6f, center = Offset(size.width / 2f, size.height / 2f))
            return@Canvas
        }
        val path = Path().apply {
            moveTo(0f, y(values[0]))
            for (i in 1 until values.size) lineTo(i * stepX, y(values[i]))
        }
        drawPath(path, color = color, style = Stroke(width = 5f))
        for (i in values.indices) drawCircle(color, radius = 5f, center = Offset(i * stepX, y(values[i])))
    }
}

/**
 * Unknown codes give an empty string, which formatPrice checks before falling back to the code.
 */
fun currencySymbol(currency: String): String = when (currency.uppercase()) {
    "GBP" -> "£"
    "USD" -> "$"
    "EUR" -> "€"
    else -> ""
}

/** Formats pence with the currency's symbol, e.g. (2199, "GBP") → "£21.99", or with the
 *  currency code after the amount when there is no known symbol. */
fun formatPrice(pence: Int, currency: String): String {
    // Locale.UK keeps '.' as the decimal separator, e.g. 2199 becomes 21.99.
    val major = String.format(Locale.UK, "%.2f", pence / 100.0)
    val sym = currencySymbol(currency)
    return if (sym.isNotEmpty()) "$sym$major" else "$major $currency"
}

/**
 * Input that does not parse as an offset date-time is returned unchanged.
 */
fun formatDate(iso: String): String =
    runCatching { OffsetDateTime.parse(iso).format(DATE_OUT) }.getOrDefault(iso)

/*
 * Draws a board game's box art in Compose: a photo loaded over the network when the game has one,
 * or else a colored spine with a genre icon and the name. GameBox picks between the two. GameSpine
 * takes its color from parseHexColor, or from the genre table when the hex is missing or invalid.
 * It then picks dark or white text from the private luminance estimate. colorFromName maps a name
 * onto the same genre palette.
 */
package app.baseline.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.GameDto
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.abs

/** Box art: the game's photo if it has one, otherwise its spine. */
@Composable
fun GameBox(game: GameDto, version: Int, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        if (game.hasPhoto) {
            // The version number goes into the URL as a query parameter, so a new version makes a
            // new request URL and the image cached for the old one is not shown.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data("${ServiceLocator.gamePhotoUrl(game.id)}?v=$version")
                    .crossfade(true).build(),
                contentDescription = game.name,
                imageLoader = ServiceLocator.imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            GameSpine(game.name, game.genre, game.spineColor)
        }
    }
}

/** Shelf spine: genre icon and game name on the spine color. */
@Composable
fun GameSpine(
    name: String,
    genre: String,
    spineColor: String?,
    modifier: Modifier = Modifier,
) {
    val style = genreStyle(genre)
    // A stored hex color wins; a null or malformed value falls back to the genre's color, and an
    // unknown genre falls back to "other".
    val base = parseHexColor(spineColor) ?: style.color
    // For example, kids yellow 0xFFFFB300 gives 0.299·1 + 0.587·0.70 ≈ 0.71, which gets dark text;
    // strategy blue 0xFF2F6BD6 gives about 0.40, which gets white.
    val textColor = if (base.luminance() > 0.55f) Color(0xFF241A17) else Color.White
    Row(
        modifier
            .fillMaxSize()
            .background(base)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(
            style.icon,
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = textColor.copy(alpha = 0.9f),
        )
        Spacer(Modifier.width(14.dp))
        // The weight gives the name all the width left after the 30dp icon and 14dp spacer, and
        // the name is cut with an ellipsis after three lines.
        Text(
            name,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = textColor,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
    }
}

fun parseHexColor(hex: String?): Color? {
    if (hex == null) return null
    // Only '#' plus exactly six hex digits matches after trimming, so "#abc" or an eight-digit
    // form with alpha returns null.
    val match = Regex("^#([0-9a-fA-F]{6})$").find(hex.trim()) ?: return null
    // Setting the top byte makes the color fully opaque, so "#2F6BD6" becomes 0xFF2F6BD6.
    return Color(match.groupValues[1].toLong(16) or 0xFF000000)
}

/**
 * The weights sum to 1, so for channels in 0..1 the result also lies in 0..1.
 */
private fun Color.luminance(): Float =
    0.299f * red + 0.587f * green + 0.114f * blue

/** Deterministic fallback color for a game name, picked from the genre colors. */
fun colorFromName(name: String): Color {
    val colors = ALL_GENRES.map { it.color }
    // The same name gives the same string hash, so it keeps its color between calls.
    return colors[abs(name.hashCode()) % colors.size]
}

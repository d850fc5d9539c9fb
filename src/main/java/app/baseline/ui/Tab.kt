/*
 * Defines the fixed set of top-level tabs, pairing each navigation route string with its display
 * label and filled Material icon.
 */
package app.baseline.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.ViewCarousel
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's three tabs, each with its route, label and icon. */
enum class Tab(val route: String, val label: String, val icon: ImageVector) {
    /**
     * Declaration order sets each tab's ordinal and its position in entries.
     */
    Shelf("shelf", "Shelf", Icons.Filled.ViewCarousel),
    Wishlist("wishlist", "Wishlist", Icons.Filled.FavoriteBorder),
    Play("play", "Play", Icons.Filled.Casino);
}

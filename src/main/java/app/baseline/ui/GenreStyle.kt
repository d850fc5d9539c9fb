/*
 * Holds one genre's display data, keyed by its stored identifier.
 */
package app.baseline.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class GenreStyle(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val color: Color,
)

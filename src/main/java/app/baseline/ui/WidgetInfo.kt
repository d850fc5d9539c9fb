package app.baseline.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Key, label and icon describing one widget. */
data class WidgetInfo(val key: String, val label: String, val icon: ImageVector)

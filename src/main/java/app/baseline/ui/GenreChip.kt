package app.baseline.ui

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** One genre's filter chip, selected when [selectedKey] is its key. */
@Composable
fun GenreChip(style: GenreStyle, selectedKey: String?, onClick: () -> Unit) {
    FilterChip(selected = selectedKey == style.key, onClick = onClick, label = { Text(style.label) })
}

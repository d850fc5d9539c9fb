package app.baseline.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A row of observable player, label and value text. */
class StatRow(
    player: String = "",
    label: String = "",
    value: String = "",
) {
    /**
     * Each field is its own Compose state, so a write recomposes only readers of that field.
     */
    var player by mutableStateOf(player)
    var label by mutableStateOf(label)
    var value by mutableStateOf(value)
}

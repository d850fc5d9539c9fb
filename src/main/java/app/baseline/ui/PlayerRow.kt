package app.baseline.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One player's editable row: name, score text and winner flag. */
class PlayerRow(name: String = "", score: String = "", isWinner: Boolean = false) {
    /**
     * Each field is Compose state, so editing it recomposes whatever reads it.
     */
    var name by mutableStateOf(name)
    var score by mutableStateOf(score)
    var isWinner by mutableStateOf(isWinner)
}

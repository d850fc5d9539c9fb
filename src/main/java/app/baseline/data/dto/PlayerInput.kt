/*
 * Carries one player's name, with a score and a winner flag that both default to null.
 */
package app.baseline.data.dto

data class PlayerInput(
    val name: String,
    val score: Int? = null,
    val isWinner: Boolean? = null,
)

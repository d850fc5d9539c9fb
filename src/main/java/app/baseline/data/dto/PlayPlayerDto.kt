/*
 * Player entry of a PlaySessionDto; id and score may be null.
 */
package app.baseline.data.dto

data class PlayPlayerDto(
    val id: String?,
    val name: String,
    val score: Int?,
    val isWinner: Boolean,
)

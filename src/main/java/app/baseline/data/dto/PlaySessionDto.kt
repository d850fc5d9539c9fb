/*
 * Session record with an id, a playedAt string, nullable notes, and player and stat lists.
 */
package app.baseline.data.dto

data class PlaySessionDto(
    val id: String,
    val playedAt: String,
    val notes: String?,
    val players: List<PlayPlayerDto>,
    val stats: List<PlayStatDto>,
)

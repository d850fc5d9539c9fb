/*
 * Holds the total play count, the last play time (which may be null) and a summary for each
 * player.
 */
package app.baseline.data.dto

data class PlaySummaryDto(
    val totalPlays: Int,
    val lastPlayedAt: String?,
    val players: List<PlayerSummaryDto>,
)

/*
 * Bundles a list of play sessions with their aggregate summary.
 */
package app.baseline.data.dto

data class PlaysResponse(
    val plays: List<PlaySessionDto>,
    val summary: PlaySummaryDto,
)

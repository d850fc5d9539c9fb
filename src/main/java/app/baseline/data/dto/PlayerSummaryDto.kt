/*
 * Records how many plays and wins one named player has.
 */
package app.baseline.data.dto

data class PlayerSummaryDto(
    val name: String,
    val plays: Int,
    val wins: Int,
)

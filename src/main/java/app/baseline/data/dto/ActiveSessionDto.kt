/*
 * Carries a session's player list, plus its state and start time as strings.
 */
package app.baseline.data.dto

data class ActiveSessionDto(
    val players: List<String>,
    val state: String,
    val startedAt: String,
)

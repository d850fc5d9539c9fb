/*
 * Carries the required list of player strings and an optional widget list, which is null when
 * omitted.
 */
package app.baseline.data.dto

data class SessionStartRequest(
    val players: List<String>,
    val widgets: List<String>? = null,
)

/*
 * Request data with a required players list plus optional notes and stats inputs.
 */
package app.baseline.data.dto

data class FinishRequest(
    val notes: String? = null,
    val players: List<PlayerInput>,
    val stats: List<StatInput>? = null,
)

/*
 * Only players is required, while playedAt, notes and stats default to null.
 */
package app.baseline.data.dto

data class CreatePlayRequest(
    val playedAt: String? = null,
    val notes: String? = null,
    val players: List<PlayerInput>,
    val stats: List<StatInput>? = null,
)

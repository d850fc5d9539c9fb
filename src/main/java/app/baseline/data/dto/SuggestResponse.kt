/*
 * Pairs a game, which may be null, with a required reason string.
 */
package app.baseline.data.dto

data class SuggestResponse(
    val game: GameDto?,
    val reason: String,
)

/*
 * Wraps a list of GameDto values in one games field.
 */
package app.baseline.data.dto

data class GamesResponse(val games: List<GameDto>)

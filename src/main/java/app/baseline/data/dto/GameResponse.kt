/*
 * Wraps a single GameDto under the game property of a response.
 */
package app.baseline.data.dto

data class GameResponse(val game: GameDto)

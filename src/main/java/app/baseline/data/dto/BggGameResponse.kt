/*
 * Wraps exactly one BggGameDto under the non-null field game.
 */
package app.baseline.data.dto

data class BggGameResponse(val game: BggGameDto)

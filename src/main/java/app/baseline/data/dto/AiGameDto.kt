/*
 * One game's details: the numeric fields may be null, while name and genre are required.
 */
package app.baseline.data.dto

data class AiGameDto(
    val name: String,
    val yearPublished: Int?,
    val minPlayers: Int?,
    val maxPlayers: Int?,
    val minPlaytime: Int?,
    val maxPlaytime: Int?,
    val genre: String,
)

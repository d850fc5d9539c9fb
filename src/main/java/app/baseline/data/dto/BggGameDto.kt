/*
 * Game record whose year, player counts, playtimes and thumbnail are nullable, while name and
 * genre are not.
 */
package app.baseline.data.dto

data class BggGameDto(
    val bggId: Int,
    val name: String,
    val yearPublished: Int?,
    val minPlayers: Int?,
    val maxPlayers: Int?,
    val minPlaytime: Int?,
    val maxPlaytime: Int?,
    val thumbnailUrl: String?,
    val genre: String,
)

/*
 * Holds a game's fields in one payload; only name is required, and every other field defaults to
 * null when omitted.
 */
package app.baseline.data.dto

data class GameUpsertRequest(
    val name: String,
    val bggId: Int? = null,
    val yearPublished: Int? = null,
    val minPlayers: Int? = null,
    val maxPlayers: Int? = null,
    val minPlaytime: Int? = null,
    val maxPlaytime: Int? = null,
    val genre: String? = null,
    val thumbnailUrl: String? = null,
    val spineColor: String? = null,
    val parentId: String? = null,
)

/*
 * Describes one game with nullable catalogue numbers, display fields and a sortIndex, plus nested
 * expansions that are themselves GameDto values; the list fields default to empty lists.
 */
package app.baseline.data.dto

data class GameDto(
    val id: String,
    val name: String,
    val bggId: Int?,
    val yearPublished: Int?,
    val minPlayers: Int?,
    val maxPlayers: Int?,
    val minPlaytime: Int?,
    val maxPlaytime: Int?,
    val genre: String,
    val thumbnailUrl: String?,
    val hasPhoto: Boolean,
    val spineColor: String?,
    val sortIndex: Int,
    val widgets: List<String> = emptyList(),
    val parentId: String? = null,
    val parentName: String? = null,
    val expansions: List<GameDto> = emptyList(),
    // Defaults to 0 when the payload doesn't include it.
    val playCount: Int = 0,
) {
    /**
     * Derived from parentId alone: any non-null parentId marks an expansion, whatever parentName
     * or expansions hold.
     */
    val isExpansion: Boolean get() = parentId != null
}

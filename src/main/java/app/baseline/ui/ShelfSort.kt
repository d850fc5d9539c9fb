package app.baseline.ui

/**
 * How the shelf is ordered.
 *
 * [Custom] is the shelf's own stored order; the others reorder by a game attribute. Each entry carries a label for
 * the ascending and the descending direction.
 */
enum class ShelfSort(
    val key: String,
    val label: String,
    val ascendingLabel: String,
    val descendingLabel: String,
) {
    /**
     * fromKey matches keys exactly; renaming one sends its stored value back to Custom.
     */
    Custom("custom", "Your shelf order", "Oldest first", "Newest first"),
    Title("title", "Title", "A – Z", "Z – A"),
    Players("players", "Player count", "Fewest first", "Most first"),
    Playtime("playtime", "Length of time", "Shortest first", "Longest first"),
    Plays("plays", "Times played", "Least played first", "Most played first");

    fun directionLabel(descending: Boolean): String = if (descending) descendingLabel else ascendingLabel

    companion object {
        /**
         * An unknown or null key falls back to Custom, so a stale stored key still gives a valid
         * sort.
         */
        fun fromKey(key: String?): ShelfSort = entries.firstOrNull { it.key == key } ?: Custom
    }
}

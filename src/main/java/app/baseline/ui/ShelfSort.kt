package app.baseline.ui

import app.baseline.data.dto.GameDto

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

/**
 * Returns the shelf in [sort] order, reversed when [descending] is true. [Custom] in ascending order returns the list
 * as stored. Ties fall back to the lowercased name, always ascending. A missing value sorts last either way.
 */
fun List<GameDto>.sortedForShelf(sort: ShelfSort, descending: Boolean): List<GameDto> {
    // Raw shelf order: return it as stored, without a tie-breaker.
    if (sort == ShelfSort.Custom && !descending) return this
    val byName =
        compareBy<GameDto> {
            it.name.lowercase()
        }
    val byAttr =
        Comparator<GameDto> { a, b ->
            val ka = sortKey(sort, a)
            val kb = sortKey(sort, b)
            when {
                ka == null && kb == null -> {
                    0
                }

                ka == null -> {
                    1
                } // missing values last, in either direction

                kb == null -> {
                    -1
                }

                else -> {
                    compareValues(ka, kb).let {
                        // Only the attribute comparison is negated; missing values and the name
                        // tie-breaker keep their order in either direction.
                        if (descending) -it else it
                    }
                }
            }
        }
    // Returns a sorted copy; sortedWith is stable, so games equal on attribute and name keep their
    // stored order.
    return sortedWith(byAttr.then(byName))
}

private fun sortKey(
    sort: ShelfSort,
    g: GameDto,
): Comparable<*>? =
    when (sort) {
        // Custom in descending order reverses sortIndex; games without one still go last.
        ShelfSort.Custom -> g.sortIndex
        ShelfSort.Title -> g.name.lowercase()
        // Single-value games sort by that value; ranges sort by the low end.
        ShelfSort.Players -> g.minPlayers ?: g.maxPlayers
        // Same rule as players: a 30–60 minute game sorts as 30.
        ShelfSort.Playtime -> g.minPlaytime ?: g.maxPlaytime
        ShelfSort.Plays -> g.playCount
    }

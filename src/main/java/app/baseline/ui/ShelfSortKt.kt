@file:JvmName("ShelfSortKt")

package app.baseline.ui

import app.baseline.data.dto.GameDto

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

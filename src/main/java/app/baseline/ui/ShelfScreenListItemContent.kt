/*
 * Draws the game at a list index as a ListRow, passing along the shared version and the callback
 * that opens a game.
 */
package app.baseline.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.baseline.data.dto.GameDto

internal class ShelfScreenListItemContent(private val items: List<GameDto>,
        private val version: Int, private val onOpenGame: (String) -> Unit) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        ListRow(items[index], version, true, onOpenGame)
    }
}

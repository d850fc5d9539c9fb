/*
 * Draws one shelf entry: the game at an index becomes a GameBox filling a row inset 28 dp from the
 * start, and tapping it opens that game's id.
 */
package app.baseline.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

import app.baseline.data.dto.GameDto

internal class ShelfScreenShelfItemContent(private val items: List<GameDto>,
        private val version: Int, private val onOpenGame: (String) -> Unit) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException before anything is drawn.
        val game = items[index]
        Row(modifier = Modifier.fillMaxWidth().padding(start = 28.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
            // The height comes from the full width through BOX_RATIO. The shadow is applied before
            // the clip so it is not cut away, and both use the same 12 dp shape so their edges
            // match.
            GameBox(game, version, Modifier.fillMaxWidth().aspectRatio(BOX_RATIO)
                    .shadow(3.dp, RoundedCornerShape(12.dp)).clip(RoundedCornerShape(12.dp))
                    .clickable { onOpenGame(game.id) })
        }
    }
}

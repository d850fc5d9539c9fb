package app.baseline.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import app.baseline.data.PrefsStore

internal class ShelfScreenLambda8(private val state: MutableState<Any?>,
        private val onClick: () -> Unit,
        private val store: PrefsStore,
        private val second: MutableState<Any?>,
        private val third: MutableState<Any?>,
        private val fourth: MutableState<Any?>):Function3<RowScope, Composer, Int, Unit> {
    /**
     * Row content that forwards its captured states, click handler and store, plus scope, composer
     * and change flags, to shelfScreenRow.
     */
    override fun invoke(scope: RowScope, composer: Composer, changed: Int): Unit = shelfScreenRow( state, onClick, store, second, third, fourth, scope, composer, changed)
}

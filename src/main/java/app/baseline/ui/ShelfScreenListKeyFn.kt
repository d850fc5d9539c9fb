/*
 * Turns an item-based key selector into a lookup by list index.
 */
package app.baseline.ui

internal class ShelfScreenListKeyFn(private val keySelector: (Any?) -> Any,
        private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = keySelector(items[index])
}

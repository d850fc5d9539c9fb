/*
 * Adapts an item content-type function into a lookup by shelf index over items.
 */
package app.baseline.ui

internal class ShelfScreenShelfContentTypeFn(private val contentTypeOf: (Any?) -> Any,
        private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeOf(items[index])
}

/*
 * A key selector that ignores its item and always returns null.
 */
package app.baseline.ui

internal object ShelfScreenShelfNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

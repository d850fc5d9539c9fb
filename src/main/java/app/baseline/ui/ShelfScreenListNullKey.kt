/*
 * A key selector that ignores its item and always returns null.
 */
package app.baseline.ui

internal object ShelfScreenListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

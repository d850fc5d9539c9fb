package app.baseline.ui

/**
 * Returns null for every item, whatever its value.
 */
internal object ShelfScreenListNullKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}

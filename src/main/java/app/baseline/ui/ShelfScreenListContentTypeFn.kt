package app.baseline.ui

internal class ShelfScreenListContentTypeFn(private val contentTypeOf: Function1<Any?, Any>,
        private val items: List<Any?>):Function1<Int, Any?> {
    /**
     * Looks up the item at this position; an out-of-range index throws.
     */
    override fun invoke(it: Int): Any? = contentTypeOf.invoke( items[it])
}

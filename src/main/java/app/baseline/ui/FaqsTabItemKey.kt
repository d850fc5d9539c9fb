/*
 * Looks up the FAQ at an index and returns its key from the given function.
 */
package app.baseline.ui

import app.baseline.data.dto.FaqDto

internal class FaqsTabItemKey(private val key: (FaqDto) -> Any, private val items: List<FaqDto>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Adapts a per-FAQ content type function to the index-based form a lazy list asks for.
 */
package app.baseline.ui

import app.baseline.data.dto.FaqDto

internal class FaqsTabItemContentType(private val contentType: (FaqDto) -> Any?, private val items: List<FaqDto>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

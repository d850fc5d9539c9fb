package app.baseline.ui

import app.baseline.data.dto.FaqDto

// Default content type for the FAQ list: every row has none.
internal object FaqsTabNullContentType : (FaqDto) -> Any? {
    /**
     * A null type for every row lets any row reuse another's composition.
     */
    override fun invoke(faq: FaqDto): Any? = null
}

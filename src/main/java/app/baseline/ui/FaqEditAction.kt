package app.baseline.ui

import androidx.compose.runtime.MutableState
import app.baseline.data.dto.FaqDto

/**
 * "Edit FAQ" lambda inside [FaqsTab]. Marks [faq] as the FAQ being edited.
 */
internal class FaqEditAction(
    private val faq: FaqDto,
    private val editing: MutableState<FaqDto?>,
) : () -> Unit {
    override fun invoke() {
        // Overwrites any FAQ already held, so only one is edited at a time.
        editing.value = faq
    }
}

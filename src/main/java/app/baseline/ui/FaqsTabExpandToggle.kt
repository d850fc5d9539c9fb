package app.baseline.ui

import androidx.compose.runtime.MutableState

/**
 * Toggle-expand lambda inside [FaqsTab].
 * Reads the current expanded state and writes its negation.
 */
internal class FaqsTabExpandToggle(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Each call flips the value, so two calls restore the original.
        expanded.value = !expanded.value
    }
}

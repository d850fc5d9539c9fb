/*
 * Carries a list of IDs in the order they should take.
 */
package app.baseline.data.dto

data class ReorderRequest(
    val orderedIds: List<String>,
)

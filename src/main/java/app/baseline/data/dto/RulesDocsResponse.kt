/*
 * Wraps a list of rules documents in a response object.
 */
package app.baseline.data.dto

data class RulesDocsResponse(
    val docs: List<RulesDocDto>,
)

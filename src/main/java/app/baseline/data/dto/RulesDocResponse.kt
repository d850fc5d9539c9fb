/*
 * Wraps a single rules document in a response object.
 */
package app.baseline.data.dto

data class RulesDocResponse(
    val doc: RulesDocDto,
)

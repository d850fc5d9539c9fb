/*
 * A question plus optional prior turns, where history defaults to null when omitted.
 */
package app.baseline.data.dto

data class ChatRequest(
    val question: String,
    val history: List<ChatTurnDto>? = null,
)

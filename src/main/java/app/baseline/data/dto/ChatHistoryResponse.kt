/*
 * Carries a chat history as an ordered list of ChatTurnDto turns.
 */
package app.baseline.data.dto

data class ChatHistoryResponse(val messages: List<ChatTurnDto>)

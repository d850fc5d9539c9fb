/*
 * One chat turn, where role is any String rather than a fixed set.
 */
package app.baseline.data.dto

data class ChatTurnDto(
    val role: String,
    val text: String,
)

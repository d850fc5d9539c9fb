/*
 * Holds a single non-null answer string for one chat reply.
 */
package app.baseline.data.dto

data class ChatResponse(val answer: String)

/*
 * Describes one rules document by its ID, file name, page count and creation timestamp.
 */
package app.baseline.data.dto

data class RulesDocDto(
    val id: String,
    val filename: String,
    val pages: Int,
    val createdAt: String,
)

/*
 * FAQ entry with a pinned flag and sortIndex, and all five fields are non-null.
 */
package app.baseline.data.dto

data class FaqDto(
    val id: String,
    val question: String,
    val answer: String,
    val pinned: Boolean,
    val sortIndex: Int,
)

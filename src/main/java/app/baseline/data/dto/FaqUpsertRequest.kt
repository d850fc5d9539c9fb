package app.baseline.data.dto

// All fields optional; only the supplied ones are sent.
data class FaqUpsertRequest(
    val question: String? = null,
    val answer: String? = null,
    val pinned: Boolean? = null,
)

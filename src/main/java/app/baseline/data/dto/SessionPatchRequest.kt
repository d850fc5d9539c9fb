package app.baseline.data.dto

/** All fields optional. */
data class SessionPatchRequest(
    val players: List<String>? = null,
    val state: String? = null,
)

package app.baseline.data.dto

/**
 * Who the bearer token belongs to.
 */
data class MeResponse(val id: String, val email: String)

package app.baseline.data.dto

/**
 * Email and password, sent to both register and login.
 */
data class CredsRequest(val email: String, val password: String)

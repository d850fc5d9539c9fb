package app.baseline.data.dto

/**
 * The refresh token the server should forget.
 */
data class LogoutRequest(val refreshToken: String)

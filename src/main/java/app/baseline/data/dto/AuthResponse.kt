package app.baseline.data.dto

/**
 * Tokens issued on register or login, with the signed-in email.
 */
data class AuthResponse(val accessToken: String, val refreshToken: String, val email: String)

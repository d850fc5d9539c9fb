package app.baseline.data.dto

/**
 * A fresh access and refresh token pair from the refresh call.
 */
data class TokenResponse(val accessToken: String, val refreshToken: String)

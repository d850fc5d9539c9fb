package app.baseline.data.dto

/**
 * Swaps a refresh token for a new token pair.
 */
data class RefreshRequest(val refreshToken: String)

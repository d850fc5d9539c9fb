package app.baseline.data.dto

/**
 * Body of a non-2xx reply; error is the message meant for the user.
 */
data class ErrorEnvelope(val error: String)

package app.baseline.data.dto

/**
 * Asks the AI lookup for games matching this name.
 */
data class AiLookupRequest(val name: String)

/*
 * Wraps a list of AiGameDto entries; the list itself is never null.
 */
package app.baseline.data.dto

data class AiLookupResponse(val games: List<AiGameDto>)

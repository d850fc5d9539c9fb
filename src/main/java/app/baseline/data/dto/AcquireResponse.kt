/*
 * Holds a single game identifier string as an immutable value.
 */
package app.baseline.data.dto

data class AcquireResponse(val gameId: String)

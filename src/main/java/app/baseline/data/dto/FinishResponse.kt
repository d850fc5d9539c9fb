/*
 * Holds the single playId string returned by a finish call.
 */
package app.baseline.data.dto

data class FinishResponse(val playId: String)

/*
 * Wraps a single PlaySessionDto in one play field.
 */
package app.baseline.data.dto

data class PlayResponse(val play: PlaySessionDto)

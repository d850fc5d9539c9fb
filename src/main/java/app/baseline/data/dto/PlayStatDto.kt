/*
 * Label and value pair listed in PlaySessionDto stats; id and playerName may be null.
 */
package app.baseline.data.dto

data class PlayStatDto(
    val id: String?,
    val playerName: String?,
    val label: String,
    val value: String,
)

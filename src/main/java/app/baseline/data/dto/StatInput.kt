/*
 * Pairs a required label and value, both strings, with an optional player name that defaults to
 * null.
 */
package app.baseline.data.dto

data class StatInput(
    val playerName: String? = null,
    val label: String,
    val value: String,
)

/*
 * Pairs a label with a URL; neither field may be null.
 */
package app.baseline.data.dto

data class LinkRequest(val label: String, val url: String)

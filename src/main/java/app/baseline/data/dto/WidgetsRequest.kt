/*
 * Wraps a single required list of widget strings.
 */
package app.baseline.data.dto

data class WidgetsRequest(val widgets: List<String>)

/*
 * Wraps a single FaqDto under the faq property of a response.
 */
package app.baseline.data.dto

data class FaqResponse(val faq: FaqDto)

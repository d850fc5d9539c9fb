/*
 * Wraps a list of FaqDto entries under the faqs property.
 */
package app.baseline.data.dto

data class FaqsResponse(val faqs: List<FaqDto>)

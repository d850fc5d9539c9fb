/*
 * Wraps a list of search hits, which may be empty.
 */
package app.baseline.data.dto

data class BggSearchResponse(val results: List<BggSearchResultDto>)

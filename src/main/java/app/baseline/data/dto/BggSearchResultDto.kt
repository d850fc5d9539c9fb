/*
 * One search hit with a required id and name and a nullable publication year.
 */
package app.baseline.data.dto

data class BggSearchResultDto(
    val bggId: Int,
    val name: String,
    val yearPublished: Int?,
)

/*
 * Immutable record for one business returned by a public search.
 */
package app.quavinix.subscription

data class PublicBusinessSearchItem(
    val name: String,
    val slug: String,
    val description: String,
    val address: String,
    val menuUrl: String,
    val logo: PlaceImage? = null,
)

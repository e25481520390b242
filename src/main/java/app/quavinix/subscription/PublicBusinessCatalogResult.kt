/*
 * Result of loading a business catalog: the items with a nullable next cursor, or a failure
 * message.
 */
package app.quavinix.subscription

sealed interface PublicBusinessCatalogResult {
    data class Loaded(
        val items: List<PublicBusinessSearchItem>,
        val nextCursor: String?,
    ) : PublicBusinessCatalogResult

    data class Failed(val message: String) : PublicBusinessCatalogResult
}

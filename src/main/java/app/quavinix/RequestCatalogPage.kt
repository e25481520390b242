/*
 * Fetches one catalog page for the query through the client, passing a null cursor on as it is.
 */
package app.quavinix

import app.quavinix.subscription.PublicBusinessCatalogResult
import app.quavinix.subscription.PublicBusinessClient

internal suspend fun requestCatalogPage(
    client: PublicBusinessClient,
    query: String,
    pageCursor: String?
): PublicBusinessCatalogResult = client.catalogPage(query, pageCursor)

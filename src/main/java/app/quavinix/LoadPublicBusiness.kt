/*
 * Forwards the slug to the client's load and returns its result unchanged.
 */
package app.quavinix

import app.quavinix.subscription.PublicBusinessClient
import app.quavinix.subscription.PublicBusinessResult

internal suspend fun loadPublicBusiness(
    client: PublicBusinessClient,
    slug: String
): PublicBusinessResult = client.load(slug)

/*
 * Holds one business entry in the subscriptions list, with service and promo flags and an optional
 * logo.
 */
package app.quavinix.subscription

data class SubscriptionItem(
    val businessName: String,
    val businessSlug: String,
    val businessDescription: String,
    val businessAddress: String,
    val businessMenuUrl: String,
    val serviceEnabled: Boolean,
    val promoEnabled: Boolean,
    val businessLogo: PlaceImage? = null,
)

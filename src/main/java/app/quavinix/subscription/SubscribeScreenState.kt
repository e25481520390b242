/*
 * Holds the immutable state of the subscribe screen for one business and its two notification
 * switches. The toggles return changed copies, and toSubscriptionItem turns the current state into
 * the list-item form.
 */
package app.quavinix.subscription

data class SubscribeScreenState(
    val businessName: String,
    val businessSlug: String,
    val businessDescription: String = "",
    val businessAddress: String = "",
    val businessMenuUrl: String = "",
    val serviceEnabled: Boolean = true,
    val promoEnabled: Boolean = false,
    val businessLogo: PlaceImage? = null,
    val businessCover: PlaceImage? = null,
    val stories: List<PlaceStory> = emptyList(),
) {
    /**
     * Each toggle flips one flag in a copy and leaves the receiver unchanged, so callers must keep
     * the returned value.
     */
    fun toggleService(): SubscribeScreenState = copy(serviceEnabled = !serviceEnabled)

    fun togglePromo(): SubscribeScreenState = copy(promoEnabled = !promoEnabled)

    fun toSubscriptionItem(): SubscriptionItem = SubscriptionItem(
        businessName = businessName,
        businessSlug = businessSlug,
        businessDescription = businessDescription,
        businessAddress = businessAddress,
        businessMenuUrl = businessMenuUrl,
        serviceEnabled = serviceEnabled,
        promoEnabled = promoEnabled,
        businessLogo = businessLogo,
    )
}

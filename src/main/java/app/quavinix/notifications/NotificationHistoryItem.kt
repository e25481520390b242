/*
 * Immutable snapshot of one stored notification, built from a history row by toItem. The image and
 * business logo groups each carry a URL, a state string, a file name, a size and a last-access
 * time, and default to state none with null metadata.
 */
package app.quavinix.notifications

data class NotificationHistoryItem(
    val id: Long,
    val type: String,
    val title: String,
    val body: String,
    val url: String?,
    val businessName: String,
    val businessSlug: String,
    val receivedAtMillis: Long,
    val broadcastId: String? = null,
    val deliveryId: String? = null,
    val imageUrl: String? = null,
    val imageState: String = "none",
    val imageFileName: String? = null,
    val imageSizeBytes: Long? = null,
    val imageLastAccessAtMillis: Long? = null,
    val businessLogoUrl: String? = null,
    val businessLogoState: String = "none",
    val businessLogoFileName: String? = null,
    val businessLogoSizeBytes: Long? = null,
    val businessLogoLastAccessAtMillis: Long? = null,
    val deliveryEffectsPending: Boolean = false
)

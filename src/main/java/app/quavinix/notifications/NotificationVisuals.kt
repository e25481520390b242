/*
 * Holds the optional logo and content images for one notification, both defaulting to null.
 */
package app.quavinix.notifications

data class NotificationVisuals(
    val businessLogo: NotificationImageAsset? = null,
    val contentMedia: NotificationImageAsset? = null,
)

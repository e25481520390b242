/*
 * Pixel width and height of a notification image.
 */
package app.quavinix.notifications

data class NotificationImageDimensions(
    val width: Int,
    val height: Int,
)

/*
 * Holds a downloaded image's raw bytes together with its pixel width and height.
 */
package app.quavinix.notifications

data class DownloadedNotificationImage(
  val bytes: ByteArray,
  val width: Int,
  val height: Int,
)

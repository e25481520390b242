/*
 * Holds a cached image's file name and its size in bytes.
 */
package app.quavinix.notifications

data class StoredNotificationImage(
    val fileName: String,
    val sizeBytes: Long,
)

/*
 * Links a history item and image role to its stored file and last access time.
 */
package app.quavinix.notifications

data class NotificationImageCacheEntry(
    val historyId: Long,
    val role: NotificationImageRole,
    val fileName: String,
    val lastAccessAtMillis: Long,
)

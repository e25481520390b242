/*
 * Holds image state per history id and role; NotificationImageFiles.prune reads
 * listImageFilesForPrune and calls markImagePruned for each evicted file's entries.
 */
package app.quavinix.notifications

interface NotificationImageHistoryStore {
    fun getImageItem(id: Long): NotificationHistoryItem?

    fun markImageReady(
        id: Long,
        role: NotificationImageRole,
        fileName: String,
        sizeBytes: Long,
        accessedAtMillis: Long,
    ): Boolean

    fun markImageFailed(id: Long, role: NotificationImageRole): Boolean

    fun markImagePruned(id: Long, role: NotificationImageRole): Boolean

    fun touchImage(
        id: Long,
        role: NotificationImageRole,
        accessedAtMillis: Long,
    ): Boolean

    fun listImageFilesForPrune(): List<NotificationImageCacheEntry>
}

/*
 * Queues one background image download per saved history item through WorkManager. Work is unique
 * per item, keyed by a SHA-256 hash of its delivery id, or of its history id when there is none.
 * ExistingWorkPolicy.KEEP makes a repeated enqueue leave pending or running work in place rather
 * than replacing it. Each request needs a connected network, retries with exponential backoff, and
 * passes the history and delivery ids to NotificationImageWorker.
 */
package app.quavinix.notifications

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.security.MessageDigest
import java.util.concurrent.TimeUnit

class WorkManagerNotificationImageScheduler(
    context: Context,
    private val workManager: WorkManager = WorkManager.getInstance(context.applicationContext),
) : NotificationImageScheduler {
    override fun enqueue(item: NotificationHistoryItem) {
        // Items without a stored row id (id <= 0) or without any image URL are skipped.
        if (item.id <= 0 || (item.businessLogoUrl == null && item.imageUrl == null)) return
        workManager.enqueueUniqueWork(
            uniqueWorkName(item),
            ExistingWorkPolicy.KEEP,
            requestFor(item),
        )
    }

    fun requestFor(item: NotificationHistoryItem): OneTimeWorkRequest =
        OneTimeWorkRequestBuilder<NotificationImageWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setInputData(
                workDataOf(
                    NotificationImageWorker.KEY_HISTORY_ID to item.id,
                    NotificationImageWorker.KEY_DELIVERY_ID to item.deliveryId,
                ),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000L, TimeUnit.MILLISECONDS)
            .addTag(WORK_TAG)
            .build()

    companion object {
        const val WORK_TAG = "notification-image"

        // Without a delivery id, an item with id 42 uses the key "history-42". Hashing gives every
        // name the same fixed-length form of the tag plus 64 hex characters.
        fun uniqueWorkName(item: NotificationHistoryItem): String {
            val stableKey = item.deliveryId ?: "history-${item.id}"
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(stableKey.toByteArray(Charsets.UTF_8))
                .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
            return "$WORK_TAG-$digest"
        }
    }
}

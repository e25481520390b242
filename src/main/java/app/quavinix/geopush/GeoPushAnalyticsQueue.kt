/*
 * Keeps pending entry counts keyed by campaign and day in a PendingEntryStore, backed either by
 * private SharedPreferences or by memory, and uploads them through a GeoPushAnalyticsUploader.
 * recordEntry adds to a stored count, and pendingEntries parses the store back into entries sorted
 * by day and then campaign. flush sends those entries in batches and removes each batch only after
 * it is sent. One lock held by the companion object serialises these calls across every queue
 * instance.
 */
package app.quavinix.geopush

import app.quavinix.BuildConfig
import android.content.Context

class GeoPushAnalyticsQueue private constructor(
    private val store: PendingEntryStore,
    private val client: GeoPushAnalyticsUploader,
) : GeoPushAnalyticsQueueWriter {
    override fun recordEntry(campaignId: Long, day: String, entryCount: Int) {
        synchronized(queueLock) {
            if (campaignId <= 0L || day.isBlank() || entryCount <= 0) return
            val cleanDay = day.trim()
            val key = keyFor(campaignId, cleanDay)
            // Counts accumulate: calls with 3 and then 2 for the same campaign and day leave 5
            // under one key.
            store.putInt(key, store.getInt(key) + entryCount)
        }
    }

    override fun recordVisit(campaignId: Long, day: String, deliveryId: String) {
        synchronized(queueLock) {
            require(campaignId > 0L && day.isNotBlank() && deliveryId.isNotBlank())
            store.recordVisitOnce(keyFor(campaignId, day.trim()), "visit:$deliveryId")
        }
    }

    override fun flush(installationId: String): GeoPushAnalyticsResult {
        synchronized(queueLock) {
            val events = pendingEntries()
            if (events.isEmpty()) return GeoPushAnalyticsResult.Skipped
            // With 1200 pending entries this sends batches of 500, 500 and 200; if the second
            // batch fails, the first 500 are already removed and 700 stay queued.
            for (batch in events.chunked(MAX_UPLOAD_EVENTS)) {
                val result = client.upload(installationId = installationId, events = batch)
                if (result !is GeoPushAnalyticsResult.Sent) return result
                batch.forEach { event -> store.remove(keyFor(event.campaignId, event.day)) }
            }
            return GeoPushAnalyticsResult.Sent
        }
    }

    // Stored keys have the form "campaignId|day" and hold the entry count.
    fun pendingEntries(): List<GeoPushQueuedEntry> {
        return store.all().mapNotNull { (rawKey, rawValue) ->
            val parts = rawKey.split("|")
            val campaignId = parts.getOrNull(0)?.toLongOrNull()
            val day = parts.getOrNull(1)?.takeIf { it.isNotBlank() }
            val value = rawValue as? Int
            // Malformed keys, non-Int values and counts of zero or less are skipped instead of
            // failing the read.
            if (campaignId == null || day == null || value == null || value <= 0) return@mapNotNull null
            GeoPushQueuedEntry(
                campaignId = campaignId,
                day = day,
                entryCount = value,
            )
        }.sortedWith(compareBy<GeoPushQueuedEntry> { it.day }.thenBy { it.campaignId })
    }

    private fun keyFor(campaignId: Long, day: String): String {
        return "$campaignId|$day"
    }

    companion object {
        private const val PREFERENCES_NAME = "quavinix_geopush_analytics"
        private const val MAX_UPLOAD_EVENTS = 500
        /**
         * Shared by all instances, so two queues over the same preferences cannot interleave their
         * read-modify-write updates.
         */
        private val queueLock = Any()

        fun create(
            context: Context,
            client: GeoPushAnalyticsUploader = GeoPushAnalyticsClient(
                backendBaseUrl = BuildConfig.QUAVINIX_BACKEND_BASE_URL,
            ),
        ): GeoPushAnalyticsQueue {
            val preferences = context.applicationContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE,
            )
            return GeoPushAnalyticsQueue(SharedPreferencesPendingEntryStore(preferences), client)
        }

        fun inMemory(client: GeoPushAnalyticsUploader): GeoPushAnalyticsQueue {
            return GeoPushAnalyticsQueue(InMemoryPendingEntryStore(), client)
        }
    }
}

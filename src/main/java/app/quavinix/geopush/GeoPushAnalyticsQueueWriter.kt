/*
 * Records entries and visits, and flush reports Skipped unless an implementation overrides it.
 */
package app.quavinix.geopush

interface GeoPushAnalyticsQueueWriter {
    fun recordEntry(campaignId: Long, day: String, entryCount: Int = 1)

    fun recordVisit(campaignId: Long, day: String, deliveryId: String)

    fun flush(installationId: String): GeoPushAnalyticsResult = GeoPushAnalyticsResult.Skipped
}

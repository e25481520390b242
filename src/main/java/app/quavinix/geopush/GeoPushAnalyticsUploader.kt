/*
 * Contract for sending queued entries for one installation ID.
 */
package app.quavinix.geopush

interface GeoPushAnalyticsUploader {
    fun upload(installationId: String, events: List<GeoPushQueuedEntry>): GeoPushAnalyticsResult
}

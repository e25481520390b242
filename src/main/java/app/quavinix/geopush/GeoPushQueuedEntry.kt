/*
 * Holds an entry count for one campaign on one day.
 */
package app.quavinix.geopush

data class GeoPushQueuedEntry(val campaignId: Long, val day: String, val entryCount: Int)

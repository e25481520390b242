/*
 * Holds one push campaign zone as the app passes it around: centre coordinates, radius in metres,
 * message content and status.
 */
package app.quavinix.geopush

data class GeoPushZone(
    val zoneId: String,
    val campaignId: Long,
    val businessSlug: String,
    val businessName: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Int,
    val contentHash: String,
    val frequency: String,
    val title: String,
    val body: String,
    val primaryButtonUrl: String?,
    val status: String,
    val updatedAt: String
)

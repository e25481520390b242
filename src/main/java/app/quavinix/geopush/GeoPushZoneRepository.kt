/*
 * Storage contract for reading zones and replacing them per business or all at once.
 */
package app.quavinix.geopush

interface GeoPushZoneRepository {
    suspend fun listActiveZones(): List<GeoPushZone>
    suspend fun getZone(zoneId: String): GeoPushZone?
    suspend fun replaceBusinessZones(
        businessSlug: String?,
        zones: List<GeoPushZone>
    )
}

/*
 * Room queries for the geopush_zones table: read active zones or one zone, insert-or-replace in
 * bulk, and delete by slug or everything.
 */
package app.quavinix.geopush

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GeoPushZoneDao {
    /**
     * Matches only the exact lowercase 'active', which is the form the store's mapping writes.
     */
    @Query("SELECT * FROM geopush_zones WHERE status = 'active'")
    suspend fun listActiveZones(): List<GeoPushZoneEntity>

    @Query("SELECT * FROM geopush_zones WHERE zone_id = :zoneId")
    suspend fun getZone(zoneId: String): GeoPushZoneEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(zones: List<GeoPushZoneEntity>)

    @Query("DELETE FROM geopush_zones WHERE business_slug = :businessSlug")
    suspend fun deleteByBusinessSlug(businessSlug: String)

    @Query("DELETE FROM geopush_zones")
    suspend fun deleteAll()
}

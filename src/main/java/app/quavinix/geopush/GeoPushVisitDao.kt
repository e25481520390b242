/*
 * Room queries for stored visits and per-zone visit state.
 */
package app.quavinix.geopush

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GeoPushVisitDao {
    @Query("SELECT * FROM geopush_visit_state WHERE zoneId = :zoneId") suspend fun state(zoneId: String): GeoPushVisitState?
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertVisit(visit: GeoPushVisit)
    /**
     * REPLACE keeps one state row per zone, and the latest write wins.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveState(state: GeoPushVisitState)
    @Query("SELECT * FROM geopush_visits WHERE deliveryId = :deliveryId") suspend fun visit(deliveryId: String): GeoPushVisit?
    @Query("SELECT * FROM geopush_visits ORDER BY startedAtMillis") suspend fun pendingVisits(): List<GeoPushVisit>
    @Query("DELETE FROM geopush_visits WHERE deliveryId = :deliveryId") suspend fun complete(deliveryId: String)
    /**
     * Drops states whose zone is no longer in geopush_zones.
     */
    @Query("DELETE FROM geopush_visit_state WHERE zoneId NOT IN (SELECT zoneId FROM geopush_zones)") suspend fun retireMissingStates()
}

/*
 * Tracks geofence visits in Room. An enter opens a visit row and marks the zone inside, and an
 * exit marks it outside but keeps the last delivery id. Visit rows stay until complete deletes
 * them, and pendingVisits lists them oldest first. The file also holds a shared mutex and the
 * migration that creates both tables.
 */
package app.quavinix.geopush

import androidx.room.migration.Migration
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import java.util.UUID
import kotlinx.coroutines.sync.Mutex

class GeoPushVisitStore(private val database: GeoPushZoneDatabase) {
    private val dao = database.geoPushVisitDao()

    // While already inside the zone, the open visit is returned instead of starting a new one.
    suspend fun observeEnter(zone: GeoPushZone, atMillis: Long, eligible: Boolean): GeoPushVisit? = database.withTransaction {
        // An inside state returns its visit, or null when that row was already completed, and
        // nothing new is inserted.
        dao.state(zone.zoneId)?.let { state -> if (state.inside) return@withTransaction state.deliveryId?.let { dao.visit(it) } }
        val day = GeoPushFrequencyStore.dayKey(atMillis)
        // The random UUID keeps two enters on the same day distinct, so the ABORT insert does not
        // clash.
        val visit = GeoPushVisit("geopush:${zone.campaignId}:$day:v1:${UUID.randomUUID()}", atMillis, day, eligible, zone)
        // Both writes share one transaction, so a failed insert leaves the state unchanged.
        dao.insertVisit(visit); dao.saveState(GeoPushVisitState(zone.zoneId, true, visit.deliveryId)); visit
    }

    suspend fun observeExit(zoneId: String) {
        // With no prior state, this stores an outside row with a null deliveryId.
        database.withTransaction { dao.saveState(GeoPushVisitState(zoneId, false, dao.state(zoneId)?.deliveryId)) }
    }

    suspend fun pendingVisits(): List<GeoPushVisit> = dao.pendingVisits()
    suspend fun complete(deliveryId: String) = dao.complete(deliveryId)
}

val geoPushTransitionMutex = Mutex()

val GEOPUSH_MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS geopush_visit_state (zoneId TEXT NOT NULL, inside INTEGER NOT NULL, deliveryId TEXT, PRIMARY KEY(zoneId))")
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS geopush_visits (
            deliveryId TEXT NOT NULL, startedAtMillis INTEGER NOT NULL, day TEXT NOT NULL, eligible INTEGER NOT NULL,
            zone_zoneId TEXT NOT NULL, zone_campaignId INTEGER NOT NULL, zone_businessSlug TEXT NOT NULL,
            zone_businessName TEXT NOT NULL, zone_lat REAL NOT NULL, zone_lon REAL NOT NULL, zone_radiusM INTEGER NOT NULL,
            zone_contentHash TEXT NOT NULL, zone_frequency TEXT NOT NULL, zone_title TEXT NOT NULL, zone_body TEXT NOT NULL,
            zone_primaryButtonUrl TEXT, zone_status TEXT NOT NULL, zone_updatedAt TEXT NOT NULL, PRIMARY KEY(deliveryId)
        )"""
        )
    }
}

package app.quavinix.geopush

import androidx.room.withTransaction
import java.util.UUID

class GeoPushVisitStore(private val database: GeoPushZoneDatabase) {
    private val dao = database.geoPushVisitDao()

    // While already inside the zone, the open visit is returned instead of starting a new one.
    suspend fun observeEnter(zone: GeoPushZone, atMillis: Long, eligible: Boolean): GeoPushVisit? = database.withTransaction {
        // Inside with a completed (deleted) visit returns null, so no new visit starts until an
        // exit.
        dao.state(zone.zoneId)?.let { state -> if (state.inside) return@withTransaction state.deliveryId?.let { dao.visit(it) } }
        val day = GeoPushFrequencyStore.dayKey(atMillis)
        // Id is "geopush:<campaignId>:<day>:v1:<uuid>", e.g. campaignId 42 gives
        // "geopush:42:<day>:v1:…".
        val visit = GeoPushVisit("geopush:${zone.campaignId}:$day:v1:${UUID.randomUUID()}", atMillis, day, eligible, zone)
        dao.insertVisit(visit); dao.saveState(GeoPushVisitState(zone.zoneId, true, visit.deliveryId)); visit
    }

    suspend fun observeExit(zoneId: String) {
        // An exit without a prior state still saves a row, with a null deliveryId.
        database.withTransaction { dao.saveState(GeoPushVisitState(zoneId, false, dao.state(zoneId)?.deliveryId)) }
    }

    suspend fun pendingVisits(): List<GeoPushVisit> = dao.pendingVisits()
    suspend fun complete(deliveryId: String) = dao.complete(deliveryId)
}

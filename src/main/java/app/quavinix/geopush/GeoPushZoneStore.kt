/*
 * Maps zone models to Room rows and back, and implements zone storage over the DAO.
 * replaceBusinessZones holds a shared mutex and runs delete, upsert and visit-state retirement
 * through one transaction runner, while reads skip the mutex. A companion builds one database per
 * process on first use and shares it between the zone store and the visit store.
 */
package app.quavinix.geopush

import android.content.Context
import androidx.room.Room
import androidx.room.withTransaction
import kotlinx.coroutines.sync.withLock
import java.util.Locale

// Slug, frequency and status are stored trimmed and lowercased.
internal fun GeoPushZone.toEntity(): GeoPushZoneEntity = GeoPushZoneEntity(
    zoneId = zoneId,
    campaignId = campaignId,
    businessSlug = businessSlug.trim().lowercase(),
    businessName = businessName,
    lat = lat,
    lon = lon,
    radiusM = radiusM,
    contentHash = contentHash,
    frequency = frequency.trim().lowercase(),
    title = title,
    body = body,
    primaryButtonUrl = primaryButtonUrl,
    status = status.trim().lowercase(),
    updatedAt = updatedAt
)

internal fun GeoPushZoneEntity.toZone(): GeoPushZone = GeoPushZone(
    zoneId = zoneId,
    campaignId = campaignId,
    businessSlug = businessSlug,
    businessName = businessName,
    lat = lat,
    lon = lon,
    radiusM = radiusM,
    contentHash = contentHash,
    frequency = frequency,
    title = title,
    body = body,
    primaryButtonUrl = primaryButtonUrl,
    status = status,
    updatedAt = updatedAt
)

/**
 * The default runner just invokes the operation with no transaction, and the default
 * retireMissingStates does nothing; the database constructor wires in both real ones.
 */
class GeoPushZoneStore(
    private val dao: GeoPushZoneDao,
    private val transactionRunner: suspend (suspend () -> Unit) -> Unit = { operation -> operation() },
    private val retireMissingStates: suspend () -> Unit = {},
) : GeoPushZoneRepository {
    constructor(database: GeoPushZoneDatabase) : this(
        dao = database.geoPushZoneDao(),
        transactionRunner = { operation -> database.withTransaction { operation() } },
        retireMissingStates = { database.geoPushVisitDao().retireMissingStates() },
    )

    override suspend fun replaceBusinessZones(businessSlug: String?, zones: List<GeoPushZone>) {
        // Normalised like toEntity's slug, so " Shop-A " becomes "shop-a" and matches stored rows;
        // a blank slug becomes null.
        val normalizedSlug = businessSlug?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
        geoPushTransitionMutex.withLock {
            transactionRunner {
                // A missing or blank slug replaces the zones of every business.
                if (normalizedSlug == null) {
                    dao.deleteAll()
                } else {
                    dao.deleteByBusinessSlug(normalizedSlug)
                }
                dao.upsertAll(zones.map(GeoPushZone::toEntity))
                // Runs last, inside the same transaction, after the new zone rows are written.
                retireMissingStates()
            }
        }
    }

    // Only rows whose stored status is exactly 'active' come back, so an input status of " Active
    // " still qualifies once toEntity lowercases it.
    override suspend fun listActiveZones(): List<GeoPushZone> =
        dao.listActiveZones().map(GeoPushZoneEntity::toZone)

    override suspend fun getZone(zoneId: String): GeoPushZone? =
        dao.getZone(zoneId)?.toZone()

    companion object {
        @Volatile
        private var sharedDatabase: GeoPushZoneDatabase? = null

        fun create(context: Context): GeoPushZoneStore = GeoPushZoneStore(database(context))

        fun createVisitStore(context: Context): GeoPushVisitStore = GeoPushVisitStore(database(context))

        // Double-checked locking: the volatile field is read without the lock, and the second
        // check inside synchronized stops two threads from each building a database.
        private fun database(context: Context): GeoPushZoneDatabase =
            sharedDatabase ?: synchronized(this) {
                sharedDatabase ?: Room.databaseBuilder(
                    context.applicationContext,
                    GeoPushZoneDatabase::class.java,
                    "quavinix_geopush_zones.db",
                ).addMigrations(GEOPUSH_MIGRATION_1_2)
                    .enableMultiInstanceInvalidation()
                    .build()
                    .also { sharedDatabase = it }
            }
    }
}

@file:JvmName("GeoPushVisitStoreKt")

package app.quavinix.geopush

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.sync.Mutex

/**
 * Shared by every caller in the process; Mutex is not reentrant, so a holder must not lock it
 * again.
 */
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

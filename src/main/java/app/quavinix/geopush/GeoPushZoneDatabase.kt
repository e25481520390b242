/*
 * Room database at schema version 2 over zone and visit tables, exposing a zone DAO and a visit
 * DAO.
 */
package app.quavinix.geopush

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [GeoPushZoneEntity::class, GeoPushVisit::class, GeoPushVisitState::class],
    version = 2,
    exportSchema = false
)
abstract class GeoPushZoneDatabase : RoomDatabase() {
    abstract fun geoPushZoneDao(): GeoPushZoneDao
    abstract fun geoPushVisitDao(): GeoPushVisitDao
}

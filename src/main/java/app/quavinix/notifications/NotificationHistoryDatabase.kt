/*
 * Room database with a single table built from NotificationHistoryEntity at schema version 5;
 * callers reach it through notificationHistoryDao.
 */
package app.quavinix.notifications

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [NotificationHistoryEntity::class],
    version = 5,
    exportSchema = false,
)
abstract class NotificationHistoryDatabase : RoomDatabase() {
    abstract fun notificationHistoryDao(): NotificationHistoryDao
}

/*
 * Room DAO over the notification_history table. It inserts entries, reads them newest first (all
 * of them, by id, by delivery id or by business slug), and lists entries with pending delivery
 * effects oldest first. It also records image and business logo state and access times, and clears
 * the pending flag. Each UPDATE returns the number of rows changed, so 0 means no row matched.
 */
package app.quavinix.notifications

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationHistoryDao {
    /**
     * With IGNORE, an insert that hits a key conflict is skipped and Room returns -1 instead of a
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertOrIgnore(entity: NotificationHistoryEntity): Long

    /**
     * The Flow emits a new list whenever the table changes; ties on receivedAtMillis are broken by
     * id so the order stays stable.
     */
    @Query("SELECT * FROM notification_history ORDER BY receivedAtMillis DESC, id DESC")
    fun observe(): Flow<List<NotificationHistoryEntity>>

    @Query("SELECT * FROM notification_history ORDER BY receivedAtMillis DESC, id DESC")
    fun list(): List<NotificationHistoryEntity>

    @Query("SELECT * FROM notification_history WHERE id = :id")
    fun get(id: Long): NotificationHistoryEntity?

    @Query("SELECT * FROM notification_history WHERE deliveryId = :deliveryId")
    fun getByDeliveryId(deliveryId: String): NotificationHistoryEntity?

    @Query("SELECT * FROM notification_history WHERE channelBusinessSlug = :businessSlug ORDER BY receivedAtMillis DESC, id DESC")
    fun listByBusinessSlug(businessSlug: String): List<NotificationHistoryEntity>

    /**
     * Oldest first, so pending entries are reconciled in the order they were received.
     */
    @Query("SELECT * FROM notification_history WHERE deliveryEffectsPending = 1 ORDER BY receivedAtMillis ASC, id ASC")
    fun listPendingDeliveryEffects(): List<NotificationHistoryEntity>

    /**
     * Only rows with a stored image file name are returned, newest first, for pruning.
     */
    @Query("SELECT * FROM notification_history WHERE imageFileName IS NOT NULL ORDER BY receivedAtMillis DESC, id DESC")
    fun listImageFilesForPrune(): List<NotificationHistoryEntity>

    @Query("UPDATE notification_history SET imageLastAccessAtMillis = :lastAccessAtMillis WHERE id = :id")
    fun touchImage(id: Long, lastAccessAtMillis: Long): Int

    @Query("UPDATE notification_history SET businessLogoLastAccessAtMillis = :lastAccessAtMillis WHERE id = :id")
    fun touchBusinessLogo(id: Long, lastAccessAtMillis: Long): Int

    /**
     * All four columns are written together, so passing null for the file name, size or access
     * time clears that column.
     */
    @Query("UPDATE notification_history SET imageState = :state, imageFileName = :fileName, imageSizeBytes = :sizeBytes, imageLastAccessAtMillis = :lastAccessAtMillis WHERE id = :id")
    fun updateImage(id: Long, state: String, fileName: String?, sizeBytes: Long?, lastAccessAtMillis: Long?): Int

    @Query("UPDATE notification_history SET businessLogoState = :state, businessLogoFileName = :fileName, businessLogoSizeBytes = :sizeBytes, businessLogoLastAccessAtMillis = :lastAccessAtMillis WHERE id = :id")
    fun updateBusinessLogo(id: Long, state: String, fileName: String?, sizeBytes: Long?, lastAccessAtMillis: Long?): Int

    /**
     * The extra pending condition makes repeat calls harmless: the first call returns 1, and later
     * calls for the same id return 0.
     */
    @Query("UPDATE notification_history SET deliveryEffectsPending = 0 WHERE id = :id AND deliveryEffectsPending = 1")
    fun markDeliveryEffectsComplete(id: Long): Int

    @Query("DELETE FROM notification_history")
    fun deleteAll()
}

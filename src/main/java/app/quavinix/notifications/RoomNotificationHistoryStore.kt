/*
 * Persists pushed notifications as Room rows and converts them back to NotificationHistoryItem for
 * the writer, reader and image-store interfaces it implements. Writes go through save, which
 * deduplicates on a trimmed delivery id and stamps the receive time from the injected clock.
 * Reads, the Flow and the slug query each convert entities with toItem. Image state lives in two
 * slots per row, business logo and content media. Each image update sends its role to the matching
 * DAO call and succeeds only when exactly one row changed. Instances come from create, which
 * shares one database per process.
 */
package app.quavinix.notifications

import android.content.Context

import androidx.room.Room

import java.util.Locale

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Stores notification history in a process-wide shared Room database.
class RoomNotificationHistoryStore(
    private val dao: NotificationHistoryDao,
    private val clockMillis: () -> Long = System::currentTimeMillis,
) : NotificationHistoryWriter,
    NotificationHistoryReader,
    NotificationImageHistoryStore {
    /**
     * Deduplicates by delivery id: a repeat delivery returns the stored row with created = false
     * instead of adding a second row.
     */
    override fun save(
        payload: PushPayload,
        businessName: String?,
        businessSlug: String?,
    ): NotificationHistorySaveResult {
        // A blank or whitespace-only id becomes null, so "  " skips the lookup and stores no
        // delivery id, while " abc " is stored and looked up as "abc".
        val deliveryId = payload.deliveryId?.trim()?.takeIf { deliveryId -> deliveryId.isNotEmpty() }
        if (deliveryId != null) {
            dao.getByDeliveryId(deliveryId)?.let { existing ->
                return NotificationHistorySaveResult(existing.toItem(), created = false)
            }
        }
        // The slug is trimmed and lowercased with Locale.ROOT, the same normalization
        // listByBusinessSlug applies, so " Cafe " is saved and later queried as "cafe" whatever
        // the device locale.
        val entity = NotificationHistoryEntity(
            type = payload.type,
            title = payload.title,
            body = payload.body,
            url = payload.url,
            businessName = businessName.orEmpty(),
            businessSlug = businessSlug.orEmpty().trim().lowercase(Locale.ROOT),
            receivedAtMillis = clockMillis(),
            broadcastId = payload.broadcastId,
            deliveryId = deliveryId,
            imageUrl = payload.contentImageUrl,
            imageState = imageStateFor(payload.contentImageUrl),
            businessLogoUrl = payload.businessLogoUrl,
            businessLogoState = imageStateFor(payload.businessLogoUrl),
        )
        // The code reads -1 as an ignored insert; any other value is the new row id, which is
        // copied onto the entity before it is returned.
        val insertedId = dao.insertOrIgnore(entity)
        if (insertedId != INSERT_IGNORED) {
            return NotificationHistorySaveResult(entity.copy(id = insertedId).toItem(), created = true)
        }
        // The ignored branch is only valid when the concurrent writer won the unique delivery-id race.
        if (deliveryId != null) {
            dao.getByDeliveryId(deliveryId)?.let { existing ->
                return NotificationHistorySaveResult(existing.toItem(), created = false)
            }
        }
        // Reached when the insert was ignored and there is no delivery id, or the re-read finds no
        // row; it throws IllegalStateException.
        error("Notification history insert was ignored without a delivery id conflict")
    }

    override fun list(): List<NotificationHistoryItem> = dao.list().map { it.toItem() }

    override fun observe(): Flow<List<NotificationHistoryItem>> = dao.observe().map { items ->
        items.map { it.toItem() }
    }

    /**
     * Normalized exactly as in save so stored and queried slugs match.
     */
    override fun listByBusinessSlug(businessSlug: String): List<NotificationHistoryItem> =
        dao.listByBusinessSlug(businessSlug.trim().lowercase(Locale.ROOT)).map { it.toItem() }

    override fun get(id: Long): NotificationHistoryItem? = dao.get(id)?.toItem()

    /**
     * The argument is not trimmed here, so callers must pass the trimmed form that save stores.
     */
    override fun getByDeliveryId(deliveryId: String): NotificationHistoryItem? =
        dao.getByDeliveryId(deliveryId)?.toItem()

    override fun getImageItem(id: Long): NotificationHistoryItem? = get(id)

    override fun getDeliveryEffectsItem(id: Long): NotificationHistoryItem? =
        get(id)

    override fun listPendingDeliveryEffects(): List<NotificationHistoryItem> =
        dao.listPendingDeliveryEffects().map { it.toItem() }

    /**
     * True only when the DAO reports exactly one affected row.
     */
    override fun markDeliveryEffectsComplete(id: Long): Boolean =
        dao.markDeliveryEffectsComplete(id) == 1

    override fun markImageReady(
        id: Long,
        role: NotificationImageRole,
        fileName: String,
        sizeBytes: Long,
        accessedAtMillis: Long,
    ): Boolean = updateImageForRole(
        id = id,
        role = role,
        state = "ready",
        fileName = fileName,
        sizeBytes = sizeBytes,
        lastAccessAtMillis = accessedAtMillis,
    )

    override fun markImageFailed(
        id: Long,
        role: NotificationImageRole,
    ): Boolean = updateImageForRole(
        id = id,
        role = role,
        state = "failed",
        fileName = null,
        sizeBytes = null,
        lastAccessAtMillis = null,
    )

    /**
     * Pruning reuses the failed state, clearing file name, size and access time, so a pruned image
     * reads the same as a failed download.
     */
    override fun markImagePruned(
        id: Long,
        role: NotificationImageRole,
    ): Boolean = markImageFailed(id, role)

    /**
     * Only the last-access time of the chosen role's slot is updated; state and file are left
     * alone.
     */
    override fun touchImage(
        id: Long,
        role: NotificationImageRole,
        accessedAtMillis: Long,
    ): Boolean = when (role) {
        NotificationImageRole.BUSINESS_LOGO -> dao.touchBusinessLogo(id, accessedAtMillis) == 1
        NotificationImageRole.CONTENT_MEDIA -> dao.touchImage(id, accessedAtMillis) == 1
    }

    /**
     * Each row yields zero, one or two entries, one per role whose state is "ready" and whose file
     * name is set. A never-touched file falls back to receivedAtMillis, so a logo received at 1000
     * with null access time is listed with 1000.
     */
    override fun listImageFilesForPrune(): List<NotificationImageCacheEntry> = dao.listImageFilesForPrune().flatMap { row ->
        buildList {
            if (row.businessLogoState == "ready" && row.businessLogoFileName != null) {
                add(
                    NotificationImageCacheEntry(
                        historyId = row.id,
                        role = NotificationImageRole.BUSINESS_LOGO,
                        fileName = row.businessLogoFileName,
                        lastAccessAtMillis = row.businessLogoLastAccessAtMillis ?: row.receivedAtMillis,
                    ),
                )
            }
            if (row.imageState == "ready" && row.imageFileName != null) {
                add(
                    NotificationImageCacheEntry(
                        historyId = row.id,
                        role = NotificationImageRole.CONTENT_MEDIA,
                        fileName = row.imageFileName,
                        lastAccessAtMillis = row.imageLastAccessAtMillis ?: row.receivedAtMillis,
                    ),
                )
            }
        }
    }

    /**
     * Shared by ready and failed updates; the role picks the logo or content-media columns.
     */
    private fun updateImageForRole(
        id: Long,
        role: NotificationImageRole,
        state: String,
        fileName: String?,
        sizeBytes: Long?,
        lastAccessAtMillis: Long?,
    ): Boolean = when (role) {
        NotificationImageRole.BUSINESS_LOGO -> dao.updateBusinessLogo(
            id = id,
            state = state,
            fileName = fileName,
            sizeBytes = sizeBytes,
            lastAccessAtMillis = lastAccessAtMillis,
        ) == 1
        NotificationImageRole.CONTENT_MEDIA -> dao.updateImage(
            id = id,
            state = state,
            fileName = fileName,
            sizeBytes = sizeBytes,
            lastAccessAtMillis = lastAccessAtMillis,
        ) == 1
    }

    override fun deleteAll() {
        dao.deleteAll()
    }

    companion object {
        private const val INSERT_IGNORED = -1L

        /**
         * Volatile with the second null check inside synchronized(this) means concurrent create
         * calls build at most one database. Other threads then see the published instance without
         * taking the lock.
         */
        @Volatile
        private var sharedDatabase: NotificationHistoryDatabase? = null

        fun create(context: Context): RoomNotificationHistoryStore {
            val database = sharedDatabase ?: synchronized(this) {
                // The application context keeps the database from holding an Activity.
                // Multi-instance invalidation lets writes made through another instance of the
                // same file reach observers here.
                sharedDatabase ?: Room.databaseBuilder(
                    context.applicationContext,
                    NotificationHistoryDatabase::class.java,
                    "quavinix_notification_history.db",
                ).addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                ).enableMultiInstanceInvalidation().build().also { built ->
                    sharedDatabase = built
                }
            }
            // Each call returns a new store using the default clock but the shared database.
            return RoomNotificationHistoryStore(database.notificationHistoryDao())
        }
    }
}

/*
 * Declares the Room row for the notification_history table, recording a notification's text, link,
 * business, receipt time and optional IDs, plus file and access details for its image and business
 * logo.
 */
package app.quavinix.notifications

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room generate a key on insert; both image states start as "none" and
 * deliveryEffectsPending starts true unless the caller sets them.
 */
@Entity(tableName = "notification_history")
data class NotificationHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val title: String,
    val body: String,
    val url: String?,
    val businessName: String,
    val businessSlug: String,
    val receivedAtMillis: Long,
    val broadcastId: String? = null,
    val deliveryId: String? = null,
    val imageUrl: String? = null,
    val imageState: String = "none",
    val imageFileName: String? = null,
    val imageSizeBytes: Long? = null,
    val imageLastAccessAtMillis: Long? = null,
    val businessLogoUrl: String? = null,
    val businessLogoState: String = "none",
    val businessLogoFileName: String? = null,
    val businessLogoSizeBytes: Long? = null,
    val businessLogoLastAccessAtMillis: Long? = null,
    val deliveryEffectsPending: Boolean = true
)

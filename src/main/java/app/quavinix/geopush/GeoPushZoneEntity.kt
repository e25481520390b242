/*
 * Room row for one push zone, keyed by zone_id, with snake_case column names; the store maps it to
 * and from the plain zone model field for field.
 */
package app.quavinix.geopush

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index leads with business_slug, so deletes filtered by slug can use it rather than scan the
 * table.
 */
@Entity(
    tableName = "geopush_zones",
    indices = [Index(value = ["business_slug", "status"])]
)
data class GeoPushZoneEntity(
    @PrimaryKey
    @ColumnInfo(name = "zone_id")
    val zoneId: String,

    @ColumnInfo(name = "campaign_id")
    val campaignId: Long,

    @ColumnInfo(name = "business_slug")
    val businessSlug: String,

    @ColumnInfo(name = "business_name")
    val businessName: String,

    val lat: Double,
    val lon: Double,

    @ColumnInfo(name = "radius_m")
    val radiusM: Int,

    @ColumnInfo(name = "content_hash")
    val contentHash: String,

    val frequency: String,
    val title: String,
    val body: String,

    @ColumnInfo(name = "primary_button_url")
    val primaryButtonUrl: String?,

    val status: String,

    @ColumnInfo(name = "updated_at")
    val updatedAt: String
)

/*
 * A Room row for one visit, keyed by delivery id, with the zone's fields copied into
 * zone_-prefixed columns.
 */
package app.quavinix.geopush

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "geopush_visits")
data class GeoPushVisit(
    @PrimaryKey val deliveryId: String,
    val startedAtMillis: Long,
    val day: String,
    val eligible: Boolean,
    @Embedded(prefix = "zone_") val zone: GeoPushZone,
)

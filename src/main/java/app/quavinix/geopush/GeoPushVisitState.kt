/*
 * A Room row recording whether a zone is inside and its current delivery id.
 */
package app.quavinix.geopush

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "geopush_visit_state")
data class GeoPushVisitState(@PrimaryKey val zoneId: String, val inside: Boolean, val deliveryId: String?)

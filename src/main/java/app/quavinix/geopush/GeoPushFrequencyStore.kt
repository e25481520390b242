/*
 * Decides whether a zone's notification may be shown by turning the zone's frequency and a moment
 * into a marker key and checking whether that key is already stored. canShow and recordShown both
 * derive the key through markerFor. A recording therefore blocks only later checks whose moment
 * maps to the same key, such as the same local day for daily zones. Zones with every_time get no
 * key, so they are always allowed and nothing is stored. Storage is two injected functions, backed
 * by SharedPreferences in the Context constructor and by a plain map in inMemory.
 */
package app.quavinix.geopush

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.IsoFields

class GeoPushFrequencyStore(
    private val getLastShownMillis: (String) -> Long?,
    private val setLastShownMillis: (String, Long) -> Unit,
    private val localZoneId: ZoneId = ZoneId.systemDefault(),
) {
    constructor(context: Context) : this(
        getLastShownMillis = { key ->
            val prefs = context.applicationContext.getSharedPreferences(
                "quavinix_geopush_frequency",
                Context.MODE_PRIVATE,
            )
            if (prefs.contains(key)) prefs.getLong(key, 0L) else null
        },
        setLastShownMillis = { key, value ->
            val saved = context.applicationContext.getSharedPreferences(
                "quavinix_geopush_frequency",
                Context.MODE_PRIVATE,
            )
                .edit()
                .putLong(key, value)
                .commit()
            if (!saved) error("Could not persist GeoPush frequency")
        },
    )

    fun canShow(zone: GeoPushZone, atMillis: Long = System.currentTimeMillis()): Boolean {
        // Only the presence of the key matters; the stored time is never compared.
        val marker = markerFor(zone, atMillis) ?: return true
        return getLastShownMillis(marker) == null
    }

    fun recordShown(zone: GeoPushZone, atMillis: Long = System.currentTimeMillis()) {
        val marker = markerFor(zone, atMillis) ?: return
        setLastShownMillis(marker, atMillis)
    }

    internal fun markerFor(zone: GeoPushZone, atMillis: Long): String? {
        // Frequency is trimmed and lowercased first, so " Weekly " matches weekly. Once keys use
        // contentHash without the zone ID, so two zones with the same hash share one marker.
        return when (zone.frequency.trim().lowercase()) {
            "every_time" -> null
            "once" -> "once:${zone.contentHash}"
            "weekly" -> "weekly:${zone.zoneId}:${weekKey(atMillis, localZoneId)}"
            "daily" -> "daily:${zone.zoneId}:${dayKey(atMillis, localZoneId)}"
            // Unknown values are tracked as daily.
            else -> "daily:${zone.zoneId}:${dayKey(atMillis, localZoneId)}"
        }
    }

    companion object {
        /**
         * Defaults to UTC, not the system zone, so day and week boundaries here do not depend on
         * the device.
         */
        fun inMemory(zoneId: ZoneId = ZoneId.of("UTC")): GeoPushFrequencyStore {
            val map = mutableMapOf<String, Long>()
            return GeoPushFrequencyStore(
                getLastShownMillis = { map[it] },
                setLastShownMillis = { key, value -> map[key] = value },
                localZoneId = zoneId,
            )
        }

        /**
         * Gives an ISO local date, so the day changes at midnight in the given zone.
         */
        fun dayKey(atMillis: Long, zoneId: ZoneId = ZoneId.systemDefault()): String {
            return Instant.ofEpochMilli(atMillis)
                .atZone(zoneId)
                .toLocalDate()
                .toString()
        }

        fun weekKey(atMillis: Long, zoneId: ZoneId = ZoneId.systemDefault()): String {
            val date = Instant.ofEpochMilli(atMillis)
                .atZone(zoneId)
                .toLocalDate()
            // Uses the week-based year, so days at a year's edge that fall in week 1 get the
            // following year's label. The week number is not zero-padded, giving "W5" rather than
            // "W05".
            return "${date.get(IsoFields.WEEK_BASED_YEAR)}-W${date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)}"
        }

        /**
         * Returns null instead of throwing on malformed input.
         */
        fun parseDay(day: String): LocalDate? = runCatching { LocalDate.parse(day) }.getOrNull()
    }
}

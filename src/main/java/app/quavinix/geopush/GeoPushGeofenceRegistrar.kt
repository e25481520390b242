/*
 * Keeps the platform geofence registrations in step with a list of zones, and records the
 * registered zone ids in private shared preferences. refresh filters the zones, reads the stored
 * ids and checks location permissions. It then removes any stored geofences and adds the new ones
 * only after that removal succeeds. The stored id set is the shared state: a successful add writes
 * the new ids, and an empty selection writes an empty set. A missing permission or a failed
 * removal or add keeps the previous ids. Every registration delivers its transitions through one
 * broadcast PendingIntent to GeoPushGeofenceReceiver.
 */
package app.quavinix.geopush

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

class GeoPushGeofenceRegistrar(
    private val context: Context,
) {
    /**
     * The stored ids are read once and reused as the fallback value on every failure path below.
     */
    fun refresh(zones: List<GeoPushZone>) {
        val monitorableZones = selectMonitorableZones(zones)
        val previousIds = activeGeofenceIds()
        if (!hasRequiredLocationPermissions()) {
            // Without permission nothing is removed or added, and the stored set is rewritten as
            // it was, minus any blank entries dropped on read.
            saveActiveGeofenceIds(previousIds)
            return
        }
        val client = LocationServices.getGeofencingClient(context.applicationContext)

        // With no stored ids there is nothing to remove, so adding starts at once.
        if (previousIds.isEmpty()) {
            addCurrentGeofences(monitorableZones, client, previousIds)
            return
        }

        try {
            // Adding runs only in the success callback, so the new set is registered only after
            // the old geofences are gone.
            client.removeGeofences(previousIds)
                .addOnSuccessListener { addCurrentGeofences(monitorableZones, client, previousIds) }
                .addOnFailureListener { saveActiveGeofenceIds(previousIds) }
        } catch (_: RuntimeException) {
            // A RuntimeException thrown by the call itself is handled like an asynchronous
            // failure.
            saveActiveGeofenceIds(previousIds)
        }
    }

    private fun addCurrentGeofences(
        zones: List<GeoPushZone>,
        client: GeofencingClient,
        previousIds: List<String>,
    ) {
        // An empty selection clears the stored ids, because any earlier geofences have already
        // been removed at this point.
        if (zones.isEmpty()) {
            saveActiveGeofenceIds(emptyList())
            return
        }

        try {
            // The new zone ids are stored only on success, so the record matches what the platform
            // accepted.
            client.addGeofences(buildGeoPushGeofencingRequest(zones), geofencePendingIntent())
                .addOnSuccessListener { saveActiveGeofenceIds(zones.map { it.zoneId }) }
                .addOnFailureListener { saveActiveGeofenceIds(previousIds) }
        } catch (_: RuntimeException) {
            // Registration failures leave the stored ids unchanged.
        }
    }

    companion object {
        private const val ACTION_GEOFENCE = "app.quavinix.geopush.GEOFENCE"
        private const val PREFERENCES_NAME = "quavinix_geopush_geofences"
        private const val KEY_ACTIVE_GEOFENCE_IDS = "active_geofence_ids"
        private const val REQUEST_CODE = 7103
        /**
         * selectMonitorableZones keeps at most this many qualifying zones, taken in input order.
         */
        const val MAX_MONITORED_GEOFENCES = 100

        /**
         * Keeps zones whose status is exactly "active" and whose radius lies in 50 to 1000 metres
         * inclusive; for example, radii 40, 50, 1000 and 1001 keep only 50 and 1000.
         */
        fun selectMonitorableZones(zones: List<GeoPushZone>): List<GeoPushZone> {
            return zones
                .asSequence()
                .filter { zone -> zone.status == "active" && zone.radiusM in 50..1000 }
                .take(MAX_MONITORED_GEOFENCES)
                .toList()
        }
    }

    private fun geofencePendingIntent(): PendingIntent {
        // Every call uses the same request code, action and receiver, so FLAG_UPDATE_CURRENT
        // reuses one PendingIntent rather than creating another.
        val intent = Intent(context.applicationContext, GeoPushGeofenceReceiver::class.java)
            .setAction(ACTION_GEOFENCE)
        // Geofencing fills in the transition details, so the intent has to stay mutable.
        return PendingIntent.getBroadcast(
            context.applicationContext,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
    }

    /**
     * A missing key yields an empty list, and blank ids are dropped so they never reach
     * removeGeofences.
     */
    private fun activeGeofenceIds(): List<String> =
        preferences().getStringSet(KEY_ACTIVE_GEOFENCE_IDS, emptySet())
            .orEmpty()
            .filter(String::isNotBlank)

    private fun saveActiveGeofenceIds(zoneIds: List<String>) {
        // Converting to a set collapses duplicate zone ids, and apply writes in the background.
        preferences().edit().putStringSet(KEY_ACTIVE_GEOFENCE_IDS, zoneIds.toSet()).apply()
    }

    private fun preferences(): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    private fun hasRequiredLocationPermissions(): Boolean {
        val appContext = context.applicationContext
        val fineLocation =
            appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // Before Android 10 there is no separate background location permission, so only fine
        // location counts there.
        val backgroundLocation =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                appContext.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        return fineLocation && backgroundLocation
    }
}

/**
 * Each zone becomes a never-expiring circle keyed by its zone id that reports entry and exit; the
 * initial triggers also fire at once for a device already inside or outside.
 */
fun buildGeoPushGeofencingRequest(zones: List<GeoPushZone>): GeofencingRequest =
    GeofencingRequest.Builder()
        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER or GeofencingRequest.INITIAL_TRIGGER_EXIT)
        .addGeofences(
            zones.map { zone ->
                Geofence.Builder()
                    .setRequestId(zone.zoneId)
                    .setCircularRegion(zone.lat, zone.lon, zone.radiusM.toFloat())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build()
            },
        )
        .build()

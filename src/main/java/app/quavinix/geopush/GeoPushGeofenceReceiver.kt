/*
 * Turns geofence broadcasts into GeoPushTriggerHandler calls for each triggering zone. onReceive
 * drops error or empty events. It then keeps the broadcast alive with goAsync while a background
 * coroutine runs handleGeoPushGeofenceTransition. That function maps enter and exit to
 * GeoPushTransition, ignores other types, and reports whether any zone displayed something.
 */
package app.quavinix.geopush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class GeoPushGeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) return

        val zoneIds = event.triggeringGeofences
            .orEmpty()
            .mapNotNull { it.requestId?.takeIf(String::isNotBlank) }
        if (zoneIds.isEmpty()) return

        // The pending result must be finished, or the broadcast stays open after onReceive
        // returns.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val appContext = context.applicationContext
                val handler = GeoPushTriggerHandler(appContext)
                handleGeoPushGeofenceTransition(
                    transitionType = event.geofenceTransition,
                    hasError = event.hasError(),
                    zoneIds = zoneIds,
                    handler = handler,
                )
            } finally {
                // Sits in finally so a throwing handler still releases the broadcast.
                pending.finish()
            }
        }
    }
}

suspend fun handleGeoPushGeofenceTransition(
    transitionType: Int,
    hasError: Boolean,
    zoneIds: List<String>,
    handler: GeoPushTriggerHandler,
): Boolean {
    // The same guard applies to callers other than onReceive.
    if (hasError) return false
    val transition = when (transitionType) {
        Geofence.GEOFENCE_TRANSITION_ENTER -> GeoPushTransition.ENTER
        Geofence.GEOFENCE_TRANSITION_EXIT -> GeoPushTransition.EXIT
        else -> return false
    }
    return zoneIds
        .filter { it.isNotBlank() }
        .distinct()
        .fold(false) { displayed, zoneId -> handler.handle(zoneId, transition) || displayed }
}

/*
 * Runs one geopush sync pass. It reconciles completed history, fetches zones for this installation
 * and stores them, then reconciles pending triggers, re-registers geofences and flushes queued
 * analytics. History reconciliation runs before the fetch, so it happens even when the fetch
 * fails.
 */
package app.quavinix.geopush

import app.quavinix.BuildConfig
import android.content.Context
import app.quavinix.registration.InstallationStore

class GeoPushSyncCoordinator(
    private val context: Context,
    private val backendBaseUrl: String = BuildConfig.QUAVINIX_BACKEND_BASE_URL,
    private val triggerHandler: GeoPushTriggerHandler = GeoPushTriggerHandler(context),
) {
    suspend fun sync() {
        triggerHandler.reconcileCompletedHistory()
        val installationId = InstallationStore(context).getOrCreateInstallationId()
        val zones = try {
            GeoPushSyncClient(backendBaseUrl).sync(installationId)
        } catch (_: Exception) {
            // Any fetch error ends the pass and leaves stored zones, geofences and analytics
            // untouched.
            return
        }
        val store = GeoPushZoneStore.create(context)
        store.replaceBusinessZones(null, zones)
        triggerHandler.reconcilePending()
        GeoPushGeofenceRegistrar(context).refresh(zones)
        GeoPushAnalyticsQueue.create(context, GeoPushAnalyticsClient(backendBaseUrl)).flush(installationId)
    }
}

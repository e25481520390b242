/*
 * Hosts the Compose UI, turns incoming intent data into place-open requests, and starts a geo push
 * sync on each resume. Links read in onCreate and onNewIntent go into Compose state. The UI
 * callback clears that state and marks it consumed. The consumed flag is saved and restored across
 * recreation. onResume syncs in the background only when fine and background location are both
 * granted.
 */
package app.quavinix

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.quavinix.geopush.GeoPushSyncCoordinator
import app.quavinix.subscription.PlaceCatalogSearchState
import app.quavinix.subscription.SubscriptionLinkParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so assigning a new request recomposes QuavinixApp with it.
     */
    private var appLink by mutableStateOf<PlaceOpenRequest?>(null)
    private var appLinkConsumed = false
    /**
     * Pre-incremented on each parsed link, so the first request gets occurrence 1 and two links to
     * one slug still compare unequal.
     */
    private var nextOpenId = 0L

    private fun readAppLink(intent: Intent?) {
        val raw = intent?.dataString ?: return
        // A link the parser rejects leaves any pending request unchanged.
        SubscriptionLinkParser.parseAppLink(raw)?.let { appLink = PlaceOpenRequest(it, ++nextOpenId) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skips re-reading the launch intent after recreation once its link was handled.
        appLinkConsumed = savedInstanceState?.getBoolean("appLinkConsumed") == true
        if (!appLinkConsumed) readAppLink(intent)
        val catalogState = ViewModelProvider(this)[PlaceCatalogSearchState::class.java]
        setContent {
            QuavinixApp(catalogState, appLink) {
                appLink = null
                appLinkConsumed = true
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("appLinkConsumed", appLinkConsumed)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        if (hasGeoPushLocationPermissions()) {
            lifecycleScope.launch(Dispatchers.IO) {
                // runCatching discards any exception thrown by the sync.
                runCatching { GeoPushSyncCoordinator(this@MainActivity).sync() }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so a later recreation reads this one.
        setIntent(intent)
        // A new link starts unconsumed, even if an earlier one was handled.
        appLinkConsumed = false
        readAppLink(intent)
    }

    private fun hasGeoPushLocationPermissions(): Boolean {
        val fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Before Android 10 there is no separate background location permission.
        val background =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        return fine && background
    }
}

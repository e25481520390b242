/*
 * Handles a request for foreground location access. It returns at once if access is already
 * granted. Otherwise it refreshes the shared permission state and then either shows a hint, starts
 * the system dialog for fine and coarse location, or opens the app settings. The choice depends on
 * whether the app asked before, the current AppStatus and the system's rationale flags.
 */
package app.quavinix

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.app.ActivityCompat

internal fun requestLocationPermission(permissionPreferences: SharedPreferences, context: Context, locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, showLocationPermissionRationale: MutableState<Boolean>, devicePermissions: MutableState<DevicePermissionState>, locationPermissionAsked: MutableState<Boolean>, status: MutableState<AppStatus>, showBackgroundLocationPermissionRationale: MutableState<Boolean>, displayedTransientMessage: MutableState<String?>, transientMessage: MutableState<String?>) {
    showLocationPermissionRationale.value = false
    // Nothing to do when foreground location is already granted; the rationale was still dismissed
    // above.
    if (hasForegroundLocationPermission(context)) return
    val permissionsBeforeRequest = readDevicePermissions(context)
    devicePermissions.value = permissionsBeforeRequest
    // A repeat request outside the PermissionRequired status shows a hint only.
    if (locationPermissionAsked.value && !permissionsBeforeRequest.foregroundLocationGranted && status.value !is AppStatus.PermissionRequired) showTransientMessage(displayedTransientMessage, transientMessage, messageLocationPermissionRequired())
    else {
        val activity = context.findActivity()
        // Example: asked before, activity found, both rationale checks false, so canRequest is
        // false and the settings screen opens. A missing activity always permits the launch.
        val canRequest = permissionsBeforeRequest.foregroundLocationGranted || !locationPermissionAsked.value || activity == null || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Runs only on the first request, so later calls go through the asked-before checks.
        if (!locationPermissionAsked.value) markLocationPermissionRequested(permissionPreferences, locationPermissionAsked)
        // The system dialog is no longer shown once denied for good, so fall back to the settings screen.
        if (canRequest) locationPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) else openAppSettings(context)
    }
}

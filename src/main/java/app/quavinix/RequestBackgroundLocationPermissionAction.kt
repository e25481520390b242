/*
 * Decides how a tap on "allow background location" is handled from the OS version, the current
 * grants and whether this session already asked. It writes only to the shared Compose states it is
 * given. It either clears the background-location notice, redirects to the foreground-location
 * rationale, shows a transient hint, or starts the system request. The foreground grant must come
 * first, and on Android 13+ notifications must be allowed before background location is requested.
 */
package app.quavinix

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal fun requestBackgroundLocationPermission(backgroundLocationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>, showBackgroundLocationPermissionRationale: MutableState<Boolean>, context: Context, devicePermissions: MutableState<DevicePermissionState>, showLocationPermissionRationale: MutableState<Boolean>, backgroundLocationPermissionAsked: MutableState<Boolean>, status: MutableState<AppStatus>, displayedTransientMessage: MutableState<String?>, transientMessage: MutableState<String?>) {
    showBackgroundLocationPermissionRationale.value = false
    // Before Android 10 there is no separate background-location permission, so the notice is
    // simply hidden.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        hideBackgroundLocationNotice(status, displayedTransientMessage, transientMessage)
        return
    }
    val permissions = readDevicePermissions(context)
    devicePermissions.value = permissions
    // Background access can only be requested on top of a foreground grant, so the foreground
    // rationale is shown instead.
    if (!permissions.foregroundLocationGranted) {
        showLocationPermissionRationale.value = true
        return
    }
    if (permissions.backgroundLocationGranted) {
        hideBackgroundLocationNotice(status, displayedTransientMessage, transientMessage)
        return
    }
    // Asked before and status is not BackgroundLocationPermissionRequired: only a hint is shown,
    // with no new system prompt.
    if (backgroundLocationPermissionAsked.value && status.value !is AppStatus.BackgroundLocationPermissionRequired) showTransientMessage(displayedTransientMessage, transientMessage, messageBackgroundLocationPermissionRequired())
    else {
        // The flag is set before the notification check, so a later call shows the hint unless
        // status is BackgroundLocationPermissionRequired.
        backgroundLocationPermissionAsked.value = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) showTransientMessage(displayedTransientMessage, transientMessage, messageEnableNotificationsFirst()) else backgroundLocationPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }
}

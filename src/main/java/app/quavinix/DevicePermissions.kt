package app.quavinix

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.MutableState

internal const val PERMISSION_PREFERENCES_NAME = "quavinix_permissions"
internal const val KEY_LOCATION_PERMISSION_REQUESTED = "location_permission_requested"

private fun Context.granted(permission: String): Boolean =
    checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

/** The grants as they stand; before Android 10 and 13 background location and notifications need none. */
internal fun readDevicePermissions(context: Context): DevicePermissionState = DevicePermissionState(
    precise = context.granted(Manifest.permission.ACCESS_FINE_LOCATION),
    approximate = context.granted(Manifest.permission.ACCESS_COARSE_LOCATION),
    background = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        context.granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
    notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.granted(Manifest.permission.POST_NOTIFICATIONS),
)

internal fun hasForegroundLocationPermission(context: Context): Boolean =
    readDevicePermissions(context).foregroundLocationGranted

internal fun markLocationPermissionRequested(preferences: SharedPreferences, asked: MutableState<Boolean>) {
    preferences.edit().putBoolean(KEY_LOCATION_PERMISSION_REQUESTED, true).apply()
    asked.value = true
}

internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** The app's page in the system settings, where a permission denied for good can be granted. */
internal fun openAppSettings(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

internal fun hideBackgroundLocationNotice(
    status: MutableState<AppStatus>,
    displayedTransientMessage: MutableState<String?>,
    transientMessage: MutableState<String?>,
) {
    if (status.value is AppStatus.BackgroundLocationPermissionRequired) status.value = AppStatus.Ready
    if (transientMessage.value == messageBackgroundLocationPermissionRequired()) {
        transientMessage.value = null
        displayedTransientMessage.value = null
    }
}

internal fun messageNotificationsPermissionRequired(): String =
    "Уведомления выключены. Разрешите их в настройках телефона."

internal fun messageLocationPermissionRequired(): String =
    "Доступ к геолокации выключен. Разрешите его в настройках телефона."

internal fun messageBackgroundLocationPermissionRequired(): String =
    "Для предложений рядом разрешите геолокацию «Всегда» в настройках телефона."

internal fun messageEnableNotificationsFirst(): String =
    "Сначала включите уведомления: без них предложения рядом не придут."

/*
 * Requests the notification permission on Android 13 and later, where posting notifications needs
 * a runtime grant. It shows a hint instead when the app asked before and the permission is still
 * denied.
 */
package app.quavinix

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal fun requestNotificationPermission(permissionLauncher: ManagedActivityResultLauncher<String, Boolean>, showNotificationPermissionRationale: MutableState<Boolean>, context: Context, notificationPermissionAsked: MutableState<Boolean>, status: MutableState<AppStatus>, displayedTransientMessage: MutableState<String?>, transientMessage: MutableState<String?>) {
    showNotificationPermissionRationale.value = false
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val permitted = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    // Asked, denied and status is PermissionRequired: neither branch runs, so nothing happens.
    // This function never sets notificationPermissionAsked itself.
    if (notificationPermissionAsked.value && !permitted && status.value !is AppStatus.PermissionRequired) showTransientMessage(displayedTransientMessage, transientMessage, messageNotificationsPermissionRequired())
    else if (permitted || !notificationPermissionAsked.value) permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
}

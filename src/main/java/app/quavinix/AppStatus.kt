package app.quavinix

/**
 * Data objects give stable equality and readable toString.
 */
sealed interface AppStatus {
    data object Loading : AppStatus
    data object Ready : AppStatus
    data object PermissionRequired : AppStatus
    data object BackgroundLocationPermissionRequired : AppStatus
}

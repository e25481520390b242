/*
 * Records four permission grants as flags and derives a geolocation label and readiness checks
 * from them.
 */
package app.quavinix

internal data class DevicePermissionState(
    val precise: Boolean,
    val approximate: Boolean,
    val background: Boolean,
    val notifications: Boolean,
) {
    val locationLabel: String
        get() = when {
            // Branches are checked top-down, so precise with background wins and approximate shows
            // only when precise is false.
            precise && background -> "Геолокация: точная, в фоне"
            precise -> "Геолокация: точная, только в приложении"
            approximate -> "Геолокация: приблизительная"
            else -> "Геолокация: выключена"
        }

    /**
     * Approximate access alone, or precise without background, never counts as ready.
     */
    val geoReady: Boolean
        get() = precise && background

    val foregroundLocationGranted: Boolean
        get() = precise || approximate

    val backgroundLocationGranted: Boolean
        get() = background
}

/*
 * Upload outcomes: sent, skipped without a request, or failed with a reason.
 */
package app.quavinix.geopush

sealed interface GeoPushAnalyticsResult {
    data object Sent : GeoPushAnalyticsResult

    data object Skipped : GeoPushAnalyticsResult

    data class Failed(val reason: String) : GeoPushAnalyticsResult
}

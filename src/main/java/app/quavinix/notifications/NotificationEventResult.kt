/*
 * Outcome of recording a notification event: Sent on a 2xx status, Skipped for blank ids, or
 * Failed with a reason.
 */
package app.quavinix.notifications

sealed interface NotificationEventResult {
    data object Sent : NotificationEventResult
    data object Skipped : NotificationEventResult
    data class Failed(val reason: String) : NotificationEventResult
}

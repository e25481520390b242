/*
 * Pairs a history item with the created flag a save returns.
 */
package app.quavinix.notifications

data class NotificationHistorySaveResult(
    val item: NotificationHistoryItem,
    val created: Boolean
)

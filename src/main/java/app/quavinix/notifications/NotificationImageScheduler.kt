/*
 * Hands a history item over for image scheduling.
 */
package app.quavinix.notifications

interface NotificationImageScheduler {
    fun enqueue(item: NotificationHistoryItem)
}

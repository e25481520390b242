/*
 * Receives the shown and opened events for notifications; the reconciler calls reportShown for
 * each item it handles.
 */
package app.quavinix.notifications

interface NotificationEventReporter {
    fun reportShown(item: NotificationHistoryItem)
    fun reportOpened(deliveryId: String?, broadcastId: String?)
}

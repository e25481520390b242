/*
 * Shows a history item as a system notification, optionally with visuals.
 */
package app.quavinix.notifications

interface SystemNotificationPresenter {
    fun show(
        item: NotificationHistoryItem,
        visuals: NotificationVisuals = NotificationVisuals(),
    )
}

/*
 * Implements the event reporter by discarding both shown and opened events, with no side effects.
 */
package app.quavinix.notifications

internal object NoOpNotificationEventReporter : NotificationEventReporter {
  override fun reportShown(item: NotificationHistoryItem) = Unit
  override fun reportOpened(deliveryId: String?, broadcastId: String?) = Unit
}

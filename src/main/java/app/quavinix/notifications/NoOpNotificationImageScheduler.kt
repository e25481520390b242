/*
 * A scheduler whose enqueue does nothing, so no image work is queued.
 */
package app.quavinix.notifications

internal object NoOpNotificationImageScheduler : NotificationImageScheduler {
  override fun enqueue(item: NotificationHistoryItem) = Unit
}

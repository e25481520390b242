/*
 * Groups the worker's collaborators so they can be replaced; the clock defaults to
 * System.currentTimeMillis.
 */
package app.quavinix.notifications

data class NotificationImageWorkerDependencies(
    val historyStore: NotificationImageHistoryStore,
    val downloader: NotificationImageDownloadClient,
    val files: NotificationImageFileStore,
    val presenter: SystemNotificationPresenter,
    val clockMillis: () -> Long = System::currentTimeMillis,
)

/*
 * Reports notification shown and opened events to the backend in the background, each tagged with
 * this installation's id. Each report launches a coroutine on the scope and returns at once, so
 * callers do not wait for the network call.
 */
package app.quavinix.notifications

import app.quavinix.BuildConfig
import android.content.Context
import app.quavinix.registration.InstallationStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class AndroidNotificationEventReporter(
    context: Context,
    private val client: NotificationEventClient = NotificationEventClient(BuildConfig.QUAVINIX_BACKEND_BASE_URL),
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO,
    ),
) : NotificationEventReporter {
    /**
     * The id is resolved once at construction, so every event from this instance carries the same
     * id.
     */
    private val installationId = InstallationStore(context.applicationContext)
        .getOrCreateInstallationId()

    override fun reportShown(item: NotificationHistoryItem) {
        report("shown", item.deliveryId, item.broadcastId)
    }

    override fun reportOpened(deliveryId: String?, broadcastId: String?) {
        report("opened", deliveryId, broadcastId)
    }

    private fun report(eventType: String, deliveryId: String?, broadcastId: String?) {
        scope.launch {
            client.record(
                installationId = installationId,
                deliveryId = deliveryId,
                broadcastId = broadcastId,
                eventType = eventType,
            )
        }
    }
}

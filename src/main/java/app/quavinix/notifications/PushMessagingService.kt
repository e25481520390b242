/*
 * Receives Firebase push messages and registration tokens. A message whose data type is
 * geopush_sync runs a blocking geopush sync bounded by a timeout and then returns; any other
 * message is flattened into a string map and passed to a PushPayloadHandler. That handler is built
 * with Room-backed history, the system notification presenter, an event reporter, a WorkManager
 * image scheduler and a URL policy based on the backend base URL. A new token registers the stored
 * or newly created installation id with the backend on a background coroutine.
 */
package app.quavinix.notifications

import app.quavinix.BuildConfig
import app.quavinix.geopush.GeoPushSyncCoordinator
import app.quavinix.registration.InstallationRegistrationClient
import app.quavinix.registration.InstallationStore
import app.quavinix.registration.StaticDeviceTokenProvider
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class PushMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed child coroutine, such as a registration or an event report,
     * from cancelling its siblings in this scope, and the work runs on the IO dispatcher.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["type"] == "geopush_sync") {
            // Sync failures and timeouts are swallowed.
            runBlocking(Dispatchers.IO) {
                runCatching {
                    // The sync gets 20 seconds to finish, and the calling thread is held until it
                    // completes or times out.
                    withTimeout(GEOPUSH_SYNC_TIMEOUT_MILLIS) {
                        GeoPushSyncCoordinator(
                            context = this@PushMessagingService,
                        ).sync()
                    }
                }
            }
            return
        }
        // These objects are created anew for each message, and only the event reporter is tied to
        // the service-wide scope.
        val store = RoomNotificationHistoryStore.create(this)
        val policy = NotificationImageUrlPolicy(BuildConfig.QUAVINIX_BACKEND_BASE_URL, false)
        val handler = PushPayloadHandler(
            presenter = AndroidSystemNotificationPresenter(this),
            historyWriter = store,
            eventReporter = AndroidNotificationEventReporter(
                context = this,
                scope = serviceScope,
            ),
            imageScheduler = WorkManagerNotificationImageScheduler(this),
            imageUrlPolicy = policy,
        )
        handler.handle(message.toPayloadData())
    }

    override fun onNewToken(token: String) {
        val store = InstallationStore(this)
        val installationId = store.getOrCreateInstallationId()
        val client = InstallationRegistrationClient(
            BuildConfig.QUAVINIX_BACKEND_BASE_URL,
            StaticDeviceTokenProvider(token),
        )
        // onNewToken returns without waiting for register to finish.
        serviceScope.launch {
            client.register(installationId)
        }
    }

    /**
     * Title and body from the notification block override data keys with the same names. Business
     * fields get defaults only when they are absent, so a message that carries a notification
     * title and body still needs type in its data to pass parsing.
     */
    private fun RemoteMessage.toPayloadData(): Map<String, String> {
        val data = data.toMutableMap()
        notification?.title?.let { data["title"] = it }
        notification?.body?.let { data["body"] = it }
        data.putIfAbsent("business_name", "Маячок")
        data.putIfAbsent("business_slug", "")
        return data
    }

    private companion object {
        const val GEOPUSH_SYNC_TIMEOUT_MILLIS = 20_000L
    }
}

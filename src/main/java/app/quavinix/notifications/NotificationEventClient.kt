package app.quavinix.notifications

import app.quavinix.registration.HttpResponse
import java.io.IOException

class NotificationEventClient(
    private val backendBaseUrl: String,
    private val httpPost: (String, String) -> HttpResponse = ::defaultHttpPost,
) {
    fun record(
        installationId: String,
        deliveryId: String?,
        broadcastId: String?,
        eventType: String,
    ): NotificationEventResult {
        val trimmedInstallationId = installationId.trim()
        val trimmedDeliveryId = deliveryId?.trim().orEmpty()
        val trimmedBroadcastId = broadcastId?.trim().orEmpty()

        // Null ids become empty strings, so a missing delivery or broadcast id skips the request
        // and no network call is made.
        if (
            installationId.isBlank() ||
            trimmedDeliveryId.isBlank() ||
            trimmedBroadcastId.isBlank()
        ) {
            return NotificationEventResult.Skipped
        }

        // Network and runtime errors come back as Failed instead of being thrown, with a fallback
        // text when the exception has no message.
        return try {
            // Trailing slashes are trimmed from the base, so a base ending in "/" still yields a
            // single slash before "installations".
            val response = httpPost(
                "${backendBaseUrl.trimEnd('/')}/installations/notification-events",
                notificationEventPayload(
                    installationId = trimmedInstallationId,
                    deliveryId = trimmedDeliveryId,
                    broadcastId = trimmedBroadcastId,
                    eventType = eventType,
                ),
            )

            if (response.statusCode in 200..299) {
                NotificationEventResult.Sent
            } else {
                NotificationEventResult.Failed("HTTP ${response.statusCode}")
            }
        } catch (error: IOException) {
            NotificationEventResult.Failed(error.message ?: "Notification event network error")
        } catch (error: RuntimeException) {
            NotificationEventResult.Failed(error.message ?: "Notification event network error")
        }
    }

    /**
     * trimIndent leaves just the one-line JSON object. Every value goes through escapeJson,
     * including eventType, which is not trimmed.
     */
    private fun notificationEventPayload(
        installationId: String,
        deliveryId: String,
        broadcastId: String,
        eventType: String,
    ): String = """
            {"installation_id":"${escapeJson(installationId)}","delivery_id":"${escapeJson(deliveryId)}","broadcast_id":"${escapeJson(broadcastId)}","event_type":"${escapeJson(eventType)}"}
        """.trimIndent()
}

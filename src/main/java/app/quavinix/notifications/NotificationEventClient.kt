/*
 * Sends one notification event for an installation to the backend as a JSON POST and maps the
 * outcome to a NotificationEventResult. record trims the ids and skips the call when any of them
 * is blank. It then builds the body with escapeJson and posts it through the injected httpPost
 * function, which defaults to defaultHttpPost over HttpURLConnection. Transport errors become
 * Failed instead of propagating.
 */
package app.quavinix.notifications

import app.quavinix.registration.HttpResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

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
        // A null delivery or broadcast id becomes an empty string, which the blank check below
        // turns into Skipped.
        val trimmedDeliveryId = deliveryId?.trim().orEmpty()
        val trimmedBroadcastId = broadcastId?.trim().orEmpty()

        if (
            installationId.isBlank() ||
            trimmedDeliveryId.isBlank() ||
            trimmedBroadcastId.isBlank()
        ) {
            return NotificationEventResult.Skipped
        }

        return try {
            // trimEnd keeps a base URL that ends in a slash from producing a double slash before
            // the path.
            val response = httpPost(
                "${backendBaseUrl.trimEnd('/')}/installations/notification-events",
                notificationEventPayload(
                    installationId = trimmedInstallationId,
                    deliveryId = trimmedDeliveryId,
                    broadcastId = trimmedBroadcastId,
                    eventType = eventType,
                ),
            )

            // Any status from 200 to 299 counts as Sent; anything else, such as 404, becomes
            // Failed with the reason "HTTP 404".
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

    private fun notificationEventPayload(
        installationId: String,
        deliveryId: String,
        broadcastId: String,
        eventType: String,
    ): String = """
            {"installation_id":"${escapeJson(installationId)}","delivery_id":"${escapeJson(deliveryId)}","broadcast_id":"${escapeJson(broadcastId)}","event_type":"${escapeJson(eventType)}"}
        """.trimIndent()
}

/**
 * Blocks the calling thread until the response arrives or one of the 10-second connect and read
 * timeouts expires.
 */
internal fun defaultHttpPost(url: String, body: String): HttpResponse {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.connectTimeout = 10_000
    connection.readTimeout = 10_000
    connection.setRequestProperty("Content-Type", "application/json")
    connection.doOutput = true
    connection.outputStream.use { stream ->
        stream.write(body.toByteArray(Charsets.UTF_8))
    }
    // HttpURLConnection throws from inputStream on error statuses, so the body falls back to an
    // empty string while the status code is still read below.
    val responseBody = runCatching {
        connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            reader.readText()
        }
    }.getOrDefault("")
    val statusCode = connection.responseCode
    connection.disconnect()
    return HttpResponse(statusCode, responseBody)
}

internal fun escapeJson(value: String): String =
    buildString {
        value.forEach { char ->
            when (char) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\b' -> append("\\b")
                '\u000C' -> append("\\f")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> {
                    if (char.code < 0x20) {
                        append("\\u")
                        append(char.code.toString(16).padStart(4, '0'))
                    } else {
                        append(char)
                    }
                }
            }
        }
    }

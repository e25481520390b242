/*
 * Builds a JSON body of per-campaign, per-day entry counts and posts it to the backend's
 * installations/geopush-analytics endpoint, turning the outcome into a GeoPushAnalyticsResult.
 * upload drops unusable events, then passes the analyticsPayload string to the injected httpPost
 * function. By default that function is a blocking HttpURLConnection POST. Each event carries a
 * SHA-256 pseudonym of installation id, campaign and day, and quoted string fields pass through
 * escapeJson.
 */
package app.quavinix.geopush

import app.quavinix.registration.HttpResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class GeoPushAnalyticsClient(
    private val backendBaseUrl: String,
    private val httpPost: (url: String, body: String) -> HttpResponse = ::defaultHttpPost,
) : GeoPushAnalyticsUploader {
    override fun upload(installationId: String, events: List<GeoPushQueuedEntry>): GeoPushAnalyticsResult {
        val cleanInstallationId = installationId.trim()
        // Events with a non-positive campaign id or count, or a blank day, are dropped silently
        // instead of failing the whole upload.
        val safeEvents = events.filter {
            it.campaignId > 0L && it.day.isNotBlank() && it.entryCount > 0
        }
        // Skipped means no request was made, so a caller can tell it apart from a network failure.
        if (cleanInstallationId.isBlank() || safeEvents.isEmpty()) return GeoPushAnalyticsResult.Skipped

        return try {
            val response = httpPost(
                "${backendBaseUrl.trimEnd('/')}/installations/geopush-analytics",
                analyticsPayload(cleanInstallationId, safeEvents),
            )
            // Any 2xx status counts as delivered, and any other status becomes Failed with a
            // reason such as "HTTP 503".
            if (response.statusCode in 200..299) {
                GeoPushAnalyticsResult.Sent
            } else {
                GeoPushAnalyticsResult.Failed("HTTP ${response.statusCode}")
            }
        } catch (exception: IOException) {
            GeoPushAnalyticsResult.Failed(exception.message ?: "GeoPush analytics network error")
        } catch (exception: RuntimeException) {
            GeoPushAnalyticsResult.Failed(exception.message ?: "GeoPush analytics network error")
        }
    }

    fun analyticsPayload(
        installationId: String,
        events: List<GeoPushQueuedEntry>,
    ): String {
        // trimIndent strips the raw string's surrounding blank lines and indentation, so each
        // event becomes a single-line object, and the objects are joined by commas.
        val eventsJson = events.joinToString(",") { event ->
            """
                {"campaign_id":${event.campaignId},"pseudonym":"${pseudonymFor(installationId, event.campaignId, event.day)}","day":"${event.day.escapeJson()}","entry_count":${event.entryCount}}
            """.trimIndent()
        }
        return """{"installation_id":"${installationId.escapeJson()}","events":[$eventsJson]}"""
    }

    companion object {
        // SHA-256 of installation, campaign and day, so the raw installation id is not tied to each event.
        fun pseudonymFor(installationId: String, campaignId: Long, day: String): String {
            return sha256("$installationId:$campaignId:$day")
        }
    }
}

private fun defaultHttpPost(url: String, body: String): HttpResponse {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.connectTimeout = 10_000
    connection.readTimeout = 10_000
    connection.setRequestProperty("Content-Type", "application/json")
    connection.doOutput = true
    connection.outputStream.use { output ->
        output.write(body.toByteArray(Charsets.UTF_8))
    }
    // For error statuses the input stream throws, so the body falls back to an empty string and
    // the status code is still read below.
    val responseBody = runCatching {
        connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }.getOrDefault("")
    val statusCode = connection.responseCode
    connection.disconnect()
    return HttpResponse(statusCode, responseBody)
}

private fun sha256(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    // Each byte becomes two lowercase hex digits, giving 64 characters, and a negative byte such
    // as -1 formats as "ff".
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
}

private fun String.escapeJson(): String {
    val out = StringBuilder()
    for (character in this) {
        when (character) {
            '\\' -> out.append("\\\\")
            '"' -> out.append("\\\"")
            '\b' -> out.append("\\b")
            '\u000C' -> out.append("\\f")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            else -> {
                if (character.code < 0x20) {
                    out.append("\\u")
                    out.append(character.code.toString(16).padStart(4, '0'))
                } else {
                    out.append(character)
                }
            }
        }
    }
    return out.toString()
}

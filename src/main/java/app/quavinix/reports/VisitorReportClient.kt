/*
 * Sends a visitor report to the backend and turns the HTTP outcome into a VisitorReportResult.
 * newReportPayload builds the JSON text with a fresh random operation_id, and submit posts that
 * exact text. A 2xx answer counts as Accepted only when it echoes that operation_id along with a
 * non-blank report_id. Statuses 400, 413 and 429 become Rejected with the server's or a fallback
 * message, and any other status or exception becomes Failed.
 */
package app.quavinix.reports

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

internal class VisitorReportClient(private val backendBaseUrl: String) {
    fun submit(payload: String): VisitorReportResult {
        var connection: HttpURLConnection? = null
        return try {
            // trimEnd strips trailing slashes, so a base ending in '/' does not produce a double
            // slash before the api path.
            val endpoint = "${backendBaseUrl.trimEnd('/')}/api/visitor/reports"
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8_000
                readTimeout = 12_000
                // Redirects are not followed, so a 3xx status falls into the else branch and
                // becomes Failed.
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                doOutput = true
            }
            val body = payload.toByteArray(Charsets.UTF_8)
            // The declared length is the UTF-8 byte count, not the character count; Cyrillic text
            // takes two bytes per letter.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            when (connection.responseCode) {
                // The server may explain the rejection in the "error" field; fall back to a generic text.
                400, 413, 429 -> {
                    // A failure reading or parsing the error body yields null, and optString
                    // returns an empty string for a missing field, so both cases fall back to the
                    // generic text.
                    val error = try {
                        JSONObject(connection.errorStream.bufferedReader().use { it.readText() }).optString("error")
                    } catch (_: Throwable) {
                        null
                    }
                    VisitorReportResult.Rejected(
                        error?.takeIf { it.isNotBlank() }
                            ?: "Сервер отклонил жалобу. Проверьте данные и повторите отправку."
                    )
                }
                in 200..299 -> {
                    // A success body that is not JSON throws here and ends in the catch below as
                    // Failed.
                    val response = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                    // Only trust the acceptance if it echoes back this submission's operation id.
                    if (response.opt("accepted") != true || response.optString("report_id").isBlank() ||
                        response.optString("operation_id") != JSONObject(payload).getString("operation_id")
                    ) {
                        VisitorReportResult.Failed("Сервер не подтвердил приём жалобы. Попробуйте ещё раз.")
                    } else {
                        VisitorReportResult.Accepted(response.getString("report_id"))
                    }
                }
                else -> VisitorReportResult.Failed("Не удалось отправить жалобу. Попробуйте позже.")
            }
        } catch (_: Exception) {
            // Catches network errors, timeouts, malformed JSON and a payload without operation_id;
            // an exception after the body was written leaves delivery unknown.
            VisitorReportResult.Failed("Не удалось подтвердить отправку жалобы. Попробуйте ещё раз.")
        } finally {
            connection?.disconnect()
        }
    }
}

/**
 * Each call creates a new UUID operation_id, so to retry the same report the returned string must
 * be reused.
 */
internal fun newReportPayload(
    target: VisitorReportTarget,
    installationId: String,
    reason: String,
    comment: String,
): String = JSONObject()
    .put("installation_id", installationId)
    .put("operation_id", UUID.randomUUID().toString())
    .put("target_type", target.targetType)
    .put("business_slug", target.businessSlug)
    .put("reason", reason)
    .put("comment", comment)
    .apply {
        // The nested message is added only when the target has one; receivedAtMillis is written as
        // an ISO-8601 UTC string.
        target.message?.let { message ->
            put(
                "message",
                JSONObject()
                    .put("title", message.title)
                    .put("body", message.body)
                    .put("received_at", Instant.ofEpochMilli(message.receivedAtMillis).toString())
                    .apply {
                        // Null or blank ids are left out entirely rather than sent as empty
                        // strings.
                        message.broadcastId?.takeIf { it.isNotBlank() }?.let { put("broadcast_id", it) }
                        message.deliveryId?.takeIf { it.isNotBlank() }?.let { put("delivery_id", it) }
                    },
            )
        }
    }
    .toString()

@file:JvmName("NotificationEventClientKt")

package app.quavinix.notifications

import app.quavinix.registration.HttpResponse
import java.net.HttpURLConnection
import java.net.URL

/**
 * Both timeouts are 10 seconds. Connect and write failures propagate as IOException, which record
 * turns into Failed.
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
    // HttpURLConnection throws from inputStream on error statuses. The body then defaults to
    // empty, so the status code is still returned.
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

/*
 * Performs one blocking HTTP exchange per call and returns the status code together with the whole
 * response body as text. Both public entry points go through request, which sends GET when there
 * is no body and otherwise POST with a UTF-8 JSON body. It applies fixed connect and read
 * timeouts, reads the body, and disconnects the connection in a finally block.
 */
package app.quavinix.network

import app.quavinix.registration.HttpResponse
import java.net.HttpURLConnection
import java.net.URL

internal object BoundedHttpTransport {
    fun get(url: String): HttpResponse = request(url, body = null)

    fun postJson(url: String, body: String): HttpResponse = request(url, body)

    private fun request(url: String, body: String?): HttpResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.requestMethod = if (body == null) "GET" else "POST"
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(Charsets.UTF_8))
                }
            }
            val statusCode = connection.responseCode
            // Status codes from 200 to 299 are read from the normal stream; any other status is
            // read from the error stream.
            val stream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            // The error stream can be null, and a null stream becomes an empty body instead of an
            // exception.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return HttpResponse(statusCode, text)
        } finally {
            connection.disconnect()
        }
    }
}

/*
 * Opens a GET connection for an image URL that asks for JPEG, with ten-second connect and read
 * timeouts, and wraps it as a response.
 */
package app.quavinix.notifications

import java.net.HttpURLConnection
import java.net.URL

internal class HttpUrlConnectionImageClient : NotificationImageHttpClient {
  override fun open(url: String): NotificationImageHttpResponse {
    val connection = URL(url).openConnection() as HttpURLConnection
    // Redirects are not followed, so a 3xx status and its Location header reach the response
    // object instead.
    connection.instanceFollowRedirects = false
    connection.connectTimeout = 10_000
    connection.readTimeout = 10_000
    connection.requestMethod = "GET"
    connection.setRequestProperty("Accept", "image/jpeg")
    return HttpUrlConnectionImageResponse(connection)
  }
}

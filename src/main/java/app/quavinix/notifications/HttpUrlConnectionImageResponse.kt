/*
 * Adapts an HttpURLConnection to the image response interface, reading status and headers from the
 * connection on each access and disconnecting on close.
 */
package app.quavinix.notifications

import java.io.InputStream
import java.net.HttpURLConnection

internal class HttpUrlConnectionImageResponse(
  private val connection: HttpURLConnection,
) : NotificationImageHttpResponse {
  override val statusCode: Int
    get() = connection.responseCode

  override val contentType: String?
    get() = connection.getHeaderField("Content-Type")

  override val redirectLocation: String?
    get() = connection.getHeaderField("Location")

  /**
   * For 4xx and 5xx statuses, HttpURLConnection throws here instead of returning a stream.
   */
  override fun bodyStream(): InputStream = connection.inputStream

  override fun close() {
    connection.disconnect()
  }
}

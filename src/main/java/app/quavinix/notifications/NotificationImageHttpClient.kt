/*
 * Opens an image URL, throwing IOException when the request fails.
 */
package app.quavinix.notifications

import java.io.IOException

interface NotificationImageHttpClient {
    @Throws(IOException::class)
    fun open(url: String): NotificationImageHttpResponse
}

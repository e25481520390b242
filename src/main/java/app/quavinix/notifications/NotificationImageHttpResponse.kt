/*
 * One HTTP response for an image download; callers close it, and reading the status or body may
 * throw IOException.
 */
package app.quavinix.notifications

import java.io.Closeable
import java.io.IOException
import java.io.InputStream

interface NotificationImageHttpResponse : Closeable {
    @get:Throws(IOException::class)
    val statusCode: Int
    val contentType: String?
    val redirectLocation: String?

    @Throws(IOException::class)
    fun bodyStream(): InputStream
}

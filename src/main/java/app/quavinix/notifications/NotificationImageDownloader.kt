/*
 * Downloads one notification image and reports success, a retryable failure or a permanent
 * failure. download checks the URL against the policy, then sends requests through httpClient,
 * following accepted redirects until it gets a non-redirect answer or reaches the request limit. A
 * 2xx JPEG response body is read through readBounded under the maxBytes cap and decoded by
 * validator to get its width and height. use closes each response on every exit from the loop.
 */
package app.quavinix.notifications

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI

/**
 * Fetches a JPEG that the URL policy accepts, following at most [MAX_REDIRECTS] redirects that
 * the policy accepts too, reading at most [maxBytes] and checking the picture with [validator].
 * Network errors, 408, 429 and 5xx may pass on a later try; anything else is final for that URL.
 */
class NotificationImageDownloader internal constructor(
    private val policy: NotificationImageUrlPolicy,
    private val httpClient: NotificationImageHttpClient,
    private val validator: NotificationJpegValidator,
    private val maxBytes: Int,
) : NotificationImageDownloadClient {
    /**
     * Wires the platform HTTP client and bitmap-based validator, with a 1 MiB cap.
     */
    constructor(policy: NotificationImageUrlPolicy) :
        this(policy, HttpUrlConnectionImageClient(), AndroidBitmapJpegValidator, MAX_IMAGE_BYTES)

    override fun download(url: String): NotificationImageDownloadResult {
        // A URL the policy rejects is final, since retrying would give the same answer.
        var address = policy.acceptedUrlOrNull(url)
            ?: return NotificationImageDownloadResult.PermanentFailure("Image URL is not allowed")
        // MAX_REDIRECTS of 3 allows 4 requests: the first URL plus 3 redirects. If the fourth
        // response is still a redirect, the loop ends and the result is the "Too many" failure.
        repeat(MAX_REDIRECTS + 1) {
            try {
                httpClient.open(address).use { response ->
                    val status = response.statusCode
                    when {
                        status in 300..399 -> {
                            // A relative Location is resolved against the current address, so
                            // "b.jpg" returned for a path ending in "/x/a.jpg" becomes
                            // ".../x/b.jpg". A Location that resolve cannot parse throws
                            // IllegalArgumentException, which is caught below.
                            val location = response.redirectLocation?.let { URI(address).resolve(it).toString() }
                            address = location?.let(policy::acceptedUrlOrNull)
                                ?: return NotificationImageDownloadResult.PermanentFailure("Image redirect is not allowed")
                        }
                        // Redirects are already handled above, so these checks see only non-3xx
                        // codes; any status of 500 or higher counts as retryable.
                        status == 408 || status == 429 || status >= 500 ->
                            return NotificationImageDownloadResult.RetryableFailure("Image download failed with HTTP $status")
                        // Any other code outside 2xx, such as 404, is final.
                        status !in 200..299 ->
                            return NotificationImageDownloadResult.PermanentFailure("Image download failed with HTTP $status")
                        // Parameters and case are dropped before comparing, so "Image/JPEG;
                        // charset=x" passes; a missing header gives null and fails.
                        response.contentType?.substringBefore(';')?.trim()?.lowercase() != "image/jpeg" ->
                            return NotificationImageDownloadResult.PermanentFailure("Image is not a JPEG")
                        else -> {
                            val bytes = response.bodyStream().use(::readBounded)
                            // validator returns null when the bytes do not decode as a JPEG.
                            val dimensions = validator.validate(bytes)
                                ?: return NotificationImageDownloadResult.PermanentFailure("Image is not a valid JPEG")
                            return NotificationImageDownloadResult.Success(
                                DownloadedNotificationImage(bytes, dimensions.width, dimensions.height),
                            )
                        }
                    }
                }
            } catch (error: ImageBodyTooLargeException) {
                // An oversized body is final, because the same URL would exceed the cap again.
                return NotificationImageDownloadResult.PermanentFailure("Image is larger than $maxBytes bytes")
            } catch (error: IOException) {
                // Network errors may pass on a later try; a null message falls back to a fixed
                // text.
                return NotificationImageDownloadResult.RetryableFailure(error.message ?: "Image download failed")
            } catch (error: IllegalArgumentException) {
                return NotificationImageDownloadResult.PermanentFailure("Image redirect is not a valid URL")
            }
        }
        return NotificationImageDownloadResult.PermanentFailure("Too many image redirects")
    }

    private fun readBounded(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8_192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return output.toByteArray()
            // Checked before writing, so output never holds more than maxBytes. With the 1_048_576
            // cap, a body of exactly 1_048_576 bytes succeeds and one more byte throws. An empty
            // body returns an empty array, which the validator then rejects.
            if (output.size() + read > maxBytes) throw ImageBodyTooLargeException()
            output.write(buffer, 0, read)
        }
    }

    companion object {
        const val MAX_IMAGE_BYTES = 1_048_576
        const val MAX_REDIRECTS = 3
    }
}

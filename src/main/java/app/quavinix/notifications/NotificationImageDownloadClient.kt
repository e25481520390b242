/*
 * Fetches an image by URL and returns the outcome as a download result.
 */
package app.quavinix.notifications

interface NotificationImageDownloadClient {
    fun download(url: String): NotificationImageDownloadResult
}

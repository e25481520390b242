/*
 * Holds encoded JPEG bytes for an image plus an optional content URI.
 */
package app.quavinix.notifications

import android.net.Uri

data class NotificationImageAsset(
    val jpegBytes: ByteArray,
    val contentUri: Uri?,
)

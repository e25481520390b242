/*
 * Single-method contract that checks JPEG bytes and yields their image dimensions or null.
 */
package app.quavinix.notifications

fun interface NotificationJpegValidator {
    fun validate(bytes: ByteArray): NotificationImageDimensions?
}

/*
 * Accepts JPEG bytes only if they start and end with the JPEG markers, stay within the side and
 * pixel limits, and fully decode to the size their header reports. On success it returns their
 * dimensions; otherwise it returns null.
 */
package app.quavinix.notifications

import android.graphics.BitmapFactory

internal object AndroidBitmapJpegValidator : NotificationJpegValidator {
    private const val MAX_LONG_SIDE = 1_920
    private const val MAX_PIXELS = 3_686_400

    override fun validate(bytes: ByteArray): NotificationImageDimensions? {
        if (
            bytes.size < 4 ||
            bytes[0] != 0xff.toByte() ||
            bytes[1] != 0xd8.toByte() ||
            bytes[bytes.lastIndex - 1] != 0xff.toByte() ||
            bytes[bytes.lastIndex] != 0xd9.toByte()
        ) {
            return null
        }
        // Decoding only the bounds reads the header size without allocating pixels, so oversized
        // images are rejected cheaply.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        if (width <= 0 || height <= 0 || maxOf(width, height) > MAX_LONG_SIDE) return null
        // The multiplication is done in Long so that large sides cannot overflow Int.
        if (width.toLong() * height.toLong() > MAX_PIXELS) return null
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // The full decode must match the header size, or the image is rejected; the bitmap is
        // recycled in both cases.
        return try {
            NotificationImageDimensions(bitmap.width, bitmap.height)
                .takeIf { it.width == width && it.height == height }
        } finally {
            bitmap.recycle()
        }
    }
}

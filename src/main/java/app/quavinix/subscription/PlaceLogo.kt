/*
 * Turns catalog JSON into a PlaceImage, returning null for anything malformed or outside the size
 * limits.
 */
package app.quavinix.subscription

import app.quavinix.notifications.NotificationImageDownloader
import org.json.JSONObject

/**
 * Logos follow exactly the same rules as other images.
 */
fun parsePlaceLogo(value: Any?): PlaceImage? = parsePlaceImage(value)

fun parsePlaceImage(value: Any?): PlaceImage? {
    // A non-object value, or an id or url that is not a string, gives null rather than an
    // exception.
    val raw = value as? JSONObject ?: return null
    val id = raw.opt("id") as? String ?: return null
    val url = raw.opt("url") as? String ?: return null
    val width = raw.optInt("width")
    val height = raw.optInt("height")
    val byteSize = raw.optInt("byte_size")
    // optInt yields 0 for missing fields, so absent sizes fail the 1..1920 px and MAX_IMAGE_BYTES
    // limits.
    if (id.isBlank() || url.isBlank() || width !in 1..1920 || height !in 1..1920 || byteSize !in 1..NotificationImageDownloader.MAX_IMAGE_BYTES) return null
    return PlaceImage(id, url, width, height, byteSize)
}

/*
 * Filters raw place links down to web addresses and opens them, reporting failure as false rather
 * than an exception.
 */
package app.quavinix.subscription

import android.content.ActivityNotFoundException
import android.net.Uri

import androidx.compose.ui.platform.UriHandler

fun placeWebsiteAddressOrNull(raw: String): String? {
    val address = raw.trim()
    val parsed = Uri.parse(address)
    // The scheme is lowercased first, so an uppercase scheme still passes; a link without a scheme
    // returns null.
    if (parsed.scheme?.lowercase() !in setOf("http", "https")) return null
    if (parsed.host.isNullOrBlank()) return null
    return address
}

/**
 * Message links must also use https; a null input yields null.
 */
fun placeMessageAddressOrNull(raw: String?): String? = raw
    ?.let(::placeWebsiteAddressOrNull)
    ?.takeIf { Uri.parse(it).scheme.equals("https", ignoreCase = true) }

/**
 * Only these three exceptions become false; any other exception still propagates.
 */
fun openPlaceBrowserLink(handler: UriHandler, address: String): Boolean = try {
    handler.openUri(address)
    true
} catch (e: ActivityNotFoundException) {
    false
} catch (e: IllegalArgumentException) {
    false
} catch (e: SecurityException) {
    false
}

/*
 * Pulls a business slug out of app links, install referrers or typed input, returning null when
 * none is found.
 */
package app.quavinix.subscription

import java.net.URLDecoder
import java.util.Locale

object SubscriptionLinkParser {
    private val slugPattern = Regex("")

    fun parseAppLink(url: String): String? {
        val marker = "/subscribe/"
        val markerIndex = url.indexOf(marker)
        if (markerIndex < 0) return null
        val slug = url.substring(markerIndex + marker.length)
            .substringBefore('?')
            .substringBefore('#')
            .trim(*charArrayOf())
        return slug.takeIf { it.isNotBlank() }
    }

    fun parseInstallReferrer(referrer: String): String? {
        // Decodes first; if no part carries a non-blank business_slug value, the decoded text is
        // retried as an app link.
        val decoded = URLDecoder.decode(referrer, Charsets.UTF_8.name())
        return decoded
            .split(*charArrayOf())
            .firstOrNull { it.startsWith("business_slug=") }
            ?.substringAfter("business_slug=")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: parseAppLink(decoded)
    }

    fun parseManualInput(value: String): String? {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return null
        val rawSlug = parseAppLink(trimmed)
            ?: trimmed.removePrefix("subscribe/")
                .substringBefore('?')
                .substringBefore('#')
                .trim(*charArrayOf())
                .trim()
                .replace(Regex(""), "-")
        // Locale.ROOT keeps lowercasing independent of the device language; slugs taken from full
        // links are lowercased and pattern-checked too.
        val normalized = rawSlug.lowercase(Locale.ROOT)
        return normalized.takeIf { slugPattern.matches(it) }
    }
}

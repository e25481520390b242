/*
 * Decides which image URLs may be fetched. A URL must be an absolute http or https address with a
 * host, no user info or fragment, and a valid port. HTTPS is always accepted; plain HTTP is
 * accepted only when enabled and matching the configured backend origin.
 */
package app.quavinix.notifications

import app.quavinix.BuildConfig
import java.net.URI

class NotificationImageUrlPolicy(
    configuredBackendBaseUrl: String,
    private val allowConfiguredHttp: Boolean,
) {
    /**
     * This is null when the base URL fails to parse, and then no HTTP URL can match; an https base
     * never matches an http URL either, since schemes are compared.
     */
    private val configuredBackendOrigin = parseAbsoluteHttpUrl(configuredBackendBaseUrl)

    fun acceptedUrlOrNull(value: String?): String? {
        val trimmed = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val uri = parseAbsoluteHttpUrl(trimmed) ?: return null
        // The function reference resolves to the private URI overload by its parameter type; the
        // result is returned as an ASCII string.
        return uri.takeIf(::isAllowed)?.toASCIIString()
    }

    fun isAllowed(value: String): Boolean = acceptedUrlOrNull(value) != null

    private fun isAllowed(uri: URI): Boolean = when {
        uri.scheme.equals("https", ignoreCase = true) -> true
        allowConfiguredHttp &&
            uri.scheme.equals("http", ignoreCase = true) &&
            configuredBackendOrigin?.sameOrigin(uri) == true -> true
        else -> false
    }

    private fun URI.sameOrigin(other: URI): Boolean =
        scheme.equals(other.scheme, ignoreCase = true) &&
            host.equals(other.host, ignoreCase = true) &&
            effectivePort() == other.effectivePort()

    private fun URI.effectivePort(): Int = when {
        port >= 0 -> port
        scheme.equals("https", ignoreCase = true) -> 443
        else -> 80
    }

    companion object {
        /**
         * Because allowConfiguredHttp is false, the backend URL plays no part and only HTTPS
         * passes.
         */
        fun httpsOnly(): NotificationImageUrlPolicy =
            NotificationImageUrlPolicy(
                configuredBackendBaseUrl = BuildConfig.QUAVINIX_BACKEND_BASE_URL,
                allowConfiguredHttp = false,
            )

        private fun parseAbsoluteHttpUrl(value: String): URI? {
            val uri = runCatching { URI(value) }.getOrNull() ?: return null
            if (!uri.isAbsolute) return null
            if (
                !uri.scheme.equals("https", ignoreCase = true) &&
                !uri.scheme.equals("http", ignoreCase = true)
            ) {
                return null
            }
            if (uri.host.isNullOrBlank()) return null
            if (uri.rawUserInfo != null || uri.rawFragment != null) return null
            // A port of -1 means the URL has no port; an explicit 0 or any value above 65535 is
            // rejected.
            if (uri.port != -1 && uri.port !in 1..65_535) return null
            return uri
        }
    }
}

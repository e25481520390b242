/*
 * Fetches the GeoPush zones for one installation from the backend and turns the JSON reply into
 * GeoPushZone objects. sync builds the URL, calls the httpGet function, throws IOException on a
 * non-2xx status and passes the body to parseGeoPushZones. The parser skips malformed entries and
 * returns an empty list for unparsable input. defaultHttpGet is the default transport, built on
 * HttpURLConnection.
 */
package app.quavinix.geopush

import app.quavinix.registration.HttpResponse
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Because httpGet is a constructor parameter, any function from URL to HttpResponse can stand in
 * for the network call.
 */
class GeoPushSyncClient(
    private val backendBaseUrl: String,
    private val httpGet: (String) -> HttpResponse = ::defaultHttpGet,
) {
    @Throws(IOException::class)
    fun sync(installationId: String): List<GeoPushZone> {
        // A blank id returns no zones without any request.
        if (installationId.isBlank()) return emptyList()
        val encodedInstallationId = URLEncoder.encode(installationId, Charsets.UTF_8.name())
        // Trailing slashes on the base are trimmed so exactly one slash precedes the path, and the
        // id is form-encoded, so a space becomes a plus sign.
        val endpoint = "${backendBaseUrl.trimEnd('/')}/installations/geopush-zones?installation_id=$encodedInstallationId"
        val response = httpGet(endpoint)
        if (response.statusCode !in 200..299) {
            throw IOException("GeoPush sync failed with ${response.statusCode}")
        }
        return parseGeoPushZones(response.body)
    }
}

/**
 * Any JSON error, such as a body that is not an object, falls to an empty list. Entries that are
 * not objects or lack zone_id, business_slug, title or body are skipped one by one. Other missing
 * fields take opt defaults; for example, a missing radius_m becomes 0, which
 * selectMonitorableZones rejects.
 */
fun parseGeoPushZones(body: String): List<GeoPushZone> = runCatching {
    val root = JSONObject(body)
    val zones = root.optJSONArray("zones") ?: return@runCatching emptyList()
    (0 until zones.length()).mapNotNull { index ->
        val zone = zones.optJSONObject(index) ?: return@mapNotNull null
        val zoneId = zone.optString("zone_id")
        val businessSlug = zone.optString("business_slug")
        val title = zone.optString("title")
        val body = zone.optString("body")
        if (zoneId.isBlank() || businessSlug.isBlank() || title.isBlank() || body.isBlank()) return@mapNotNull null
        GeoPushZone(
            zoneId = zoneId,
            campaignId = zone.optLong("campaign_id"),
            businessSlug = businessSlug,
            businessName = zone.optString("business_name"),
            lat = zone.optDouble("lat"),
            lon = zone.optDouble("lon"),
            radiusM = zone.optInt("radius_m"),
            contentHash = zone.optString("content_hash"),
            frequency = zone.optString("frequency"),
            title = title,
            body = body,
            primaryButtonUrl = zone.firstButtonUrl(),
            status = zone.optString("status"),
            updatedAt = zone.optString("updated_at"),
        )
    }
}.getOrDefault(emptyList())

private fun JSONObject.firstButtonUrl(): String? {
    val buttons = optJSONArray("buttons") ?: return null
    val firstButton = buttons.optJSONObject(0) ?: return null
    return firstButton.optString("url").takeIf { it.startsWith("https://") }
}

internal fun defaultHttpGet(url: String): HttpResponse {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    // Any failure while reading the body gives an empty body, and the status code is still
    // returned.
    val body = runCatching {
        connection.inputStream.bufferedReader().use { it.readText() }
    }.getOrDefault("")
    return HttpResponse(connection.responseCode, body)
}

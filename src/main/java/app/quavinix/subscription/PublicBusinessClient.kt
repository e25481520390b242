/*
 * Queries the backend's public business endpoints for text search, a paged catalog and
 * single-place lookup, and turns each HTTP response into a sealed result instead of throwing. Each
 * request builds its URL from backendBaseUrl with trailing slashes trimmed and fetches it through
 * the injectable httpGet function. The JSON body is then parsed, and search and catalog share
 * parseBusinessItems for their lists. JSON errors map to a read-failure message and IO or other
 * runtime errors to a load-failure message, while any other throwable is rethrown.
 */
package app.quavinix.subscription

import app.quavinix.network.BoundedHttpTransport
import app.quavinix.registration.HttpResponse
import java.io.IOException
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * httpGet defaults to the bounded transport but accepts any function from URL to response.
 */
internal class PublicBusinessClient(
    private val backendBaseUrl: String,
    private val httpGet: (String) -> HttpResponse = BoundedHttpTransport::get,
) {
    /**
     * The query is trimmed and anything under two characters skips the network, so " a " becomes
     * "a" and yields an empty Loaded list. Any 2xx status is parsed and other statuses yield
     * Failed.
     */
    fun search(query: String): PublicBusinessSearchResult {
        val normalizedQuery = query.trim()
        if (normalizedQuery.length < 2) {
            return PublicBusinessSearchResult.Loaded(emptyList())
        }
        // The early return inside runCatching exits search directly, so getOrElse never sees the
        // non-2xx case.
        return runCatching {
            val encodedQuery = URLEncoder.encode(normalizedQuery, Charsets.UTF_8.name())
            val response = httpGet(
                "${backendBaseUrl.trimEnd('/') }/public/businesses/search?query=$encodedQuery",
            )
            if (response.statusCode !in 200..299) {
                return PublicBusinessSearchResult.Failed("Место не найдено")
            }
            PublicBusinessSearchResult.Loaded(parseSearchResults(response.body))
        }.getOrElse {
            // JSONException is tested first so that malformed bodies always get the read-failure
            // message rather than the generic one.
            when (it) {
                is JSONException -> PublicBusinessSearchResult.Failed("Не получилось прочитать результаты. Попробуйте ещё раз.")
                is IOException,
                is RuntimeException,
                -> PublicBusinessSearchResult.Failed("Не получилось выполнить поиск. Попробуйте ещё раз.")
                else -> throw it
            }
        }
    }

    /**
     * Requests limit=20. A null cursor asks for the first page, and otherwise the cursor is
     * appended URL-encoded. Unlike search, only status 200 counts as success and short queries are
     * still sent.
     */
    fun catalogPage(query: String, cursor: String? = null): PublicBusinessCatalogResult =
        runCatching {
            val encodedQuery = URLEncoder.encode(query.trim(), Charsets.UTF_8.name())
            val encodedCursor = cursor?.let { "&cursor=${URLEncoder.encode(it, Charsets.UTF_8.name())}" }.orEmpty()
            val response = httpGet(
                "${backendBaseUrl.trimEnd('/') }/public/businesses/catalog/page?" +
                    "query=$encodedQuery&limit=20$encodedCursor",
            )
            if (response.statusCode != 200) {
                return PublicBusinessCatalogResult.Failed("Не получилось загрузить другие места. Попробуйте ещё раз.")
            }
            val root = JSONObject(response.body)
            // Unlike opt, get throws when next_cursor is absent, so the key is required. It may be
            // JSON null, meaning no further page, or a non-blank string; anything else rejects the
            // page.
            val nextCursor = root.get("next_cursor")
            if (nextCursor != JSONObject.NULL && (nextCursor !is String || nextCursor.isBlank())) {
                throw JSONException("Invalid catalog cursor")
            }
            PublicBusinessCatalogResult.Loaded(
                parseBusinessItems(root.getJSONArray("items")),
                nextCursor as? String,
            )
        }.getOrElse {
            when (it) {
                is JSONException -> PublicBusinessCatalogResult.Failed(
                    "Не получилось прочитать каталог. Попробуйте ещё раз.",
                )
                is IOException,
                is RuntimeException,
                -> PublicBusinessCatalogResult.Failed(
                    "Не получилось загрузить другие места. Попробуйте ещё раз.",
                )
                else -> throw it
            }
        }

    /**
     * A blank slug returns NotFound without any request.
     */
    fun load(slug: String): PublicBusinessResult {
        if (slug.isBlank()) {
            return PublicBusinessResult.NotFound("Место не найдено")
        }
        return runCatching {
            val response = httpGet("${backendBaseUrl.trimEnd('/') }/public/businesses/${slug.trim()}")
            // root is null for any non-200 status or a null body.
            val root = response.body?.takeIf { response.statusCode == 200 }?.let(::JSONObject)
            // A missing or non-boolean found also lands here, but then unavailable stays false.
            if (root == null || root["found"] != true) {
                // A 404 or an explicit "found": false means the place does not exist or is no longer published.
                return PublicBusinessResult.NotFound(
                    "Место не найдено",
                    unavailable = response.statusCode == 404 || root?.opt("found") == false,
                )
            }
            val business = root.getJSONObject("business")
            val name = business.opt("name") as? String
            val responseSlug = business.opt("slug") as? String
            // The returned slug must equal the trimmed requested slug, so a response describing a
            // different place is treated as malformed.
            if (name.isNullOrBlank() || responseSlug.isNullOrBlank() || responseSlug != slug.trim()) {
                throw JSONException("Invalid business identity")
            }
            PublicBusinessResult.Loaded(
                name = name,
                slug = responseSlug,
                description = business.opt("description") as? String ?: "",
                address = business.opt("address") as? String ?: "",
                menuUrl = business.opt("menu_url") as? String ?: "",
                logo = parsePlaceLogo(business.opt("logo")),
                cover = parsePlaceImage(business.opt("cover")),
                stories = parsePlaceStories(business.opt("stories")),
            )
        }.getOrElse {
            // Unlike the other methods, failures surface as NotFound, and runtime errors pass
            // their own message through when they have one.
            when (it) {
                is JSONException -> PublicBusinessResult.NotFound("Не получилось прочитать место. Попробуйте ещё раз.")
                is IOException,
                is RuntimeException,
                -> PublicBusinessResult.NotFound(it.message ?: "Место не найдено")
                else -> throw it
            }
        }
    }
}

/**
 * Search responses hold their items under results, while catalog pages hold them under items.
 */
private fun parseSearchResults(body: String): List<PublicBusinessSearchItem> =
    parseBusinessItems(JSONObject(body).getJSONArray("results"))

// Every item must carry a non-blank name and slug, otherwise the whole response is rejected.
private fun parseBusinessItems(items: JSONArray): List<PublicBusinessSearchItem> =
    (0 until items.length()).map { index ->
        val item = items.getJSONObject(index)
        // opt combined with as? String treats a missing key, JSON null or a non-string value alike
        // as absent.
        val name = item.opt("name") as? String
        val slug = item.opt("slug") as? String
        if (name.isNullOrBlank() || slug.isNullOrBlank()) {
            throw JSONException("Invalid business identity")
        }
        // Optional text fields default to empty strings, and only the logo is parsed for list
        // items.
        PublicBusinessSearchItem(
            name,
            slug,
            item.opt("description") as? String ?: "",
            item.opt("address") as? String ?: "",
            item.opt("menu_url") as? String ?: "",
            parsePlaceLogo(item.opt("logo")),
        )
    }

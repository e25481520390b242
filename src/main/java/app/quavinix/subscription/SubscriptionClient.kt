/*
 * Talks to the subscription backend through injected HTTP functions. subscribe, updatePreferences
 * and unsubscribe post a JSON body from subscriptionPayload, deleteInstallationData posts only the
 * id, and listSubscriptions issues a GET whose body parseSubscriptions turns into items. Every
 * call reports through a result object instead of throwing: a 2xx status gives a success variant
 * and any other status gives Failed naming the code. A caught exception gives Failed with its
 * message, or a fixed fallback when that message is null.
 */
package app.quavinix.subscription

import app.quavinix.network.BoundedHttpTransport
import app.quavinix.registration.HttpResponse

import java.io.IOException
import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

class SubscriptionClient(
    private val backendBaseUrl: String,
    private val httpPost: (url: String, body: String) -> HttpResponse = BoundedHttpTransport::postJson,
    private val httpGet: (url: String) -> HttpResponse = BoundedHttpTransport::get,
) {
    fun subscribe(
        installationId: String,
        state: SubscribeScreenState,
    ): SubscriptionResult {
        val payload = subscriptionPayload(
            installationId = installationId,
            businessSlug = state.businessSlug,
            serviceEnabled = state.serviceEnabled,
            promoEnabled = state.promoEnabled,
        )
        return try {
            val response = httpPost(
                backendBaseUrl.trimEnd(*charArrayOf()) + "/subscriptions",
                payload,
            )
            // Only 200 through 299 count as success, so a 304 or a 404, for example, becomes
            // Failed with the code in its text.
            if (response.statusCode in 200..299) {
                SubscriptionResult.Subscribed(businessSlug = state.businessSlug)
            } else {
                SubscriptionResult.Failed("Не получилось подписаться: backend вернул ${response.statusCode}")
            }
        } catch (cause: IOException) {
            SubscriptionResult.Failed(cause.message ?: "Сетевая ошибка подписки")
        } catch (cause: RuntimeException) {
            SubscriptionResult.Failed(cause.message ?: "Сетевая ошибка подписки")
        }
    }

    fun listSubscriptions(installationId: String): SubscriptionsListResult {
        return try {
            // URLEncoder uses form encoding, so an id such as "a b&c" is sent as "a+b%26c" and
            // cannot break the query string.
            val encodedInstallationId = URLEncoder.encode(installationId, Charsets.UTF_8.name())
            val response = httpGet(
                backendBaseUrl.trimEnd(*charArrayOf()) + "/subscriptions?installation_id=$encodedInstallationId",
            )
            if (response.statusCode in 200..299) {
                SubscriptionsListResult.Loaded(parseSubscriptions(response.body))
            } else {
                SubscriptionsListResult.Failed("Не получилось загрузить подписки: backend вернул ${response.statusCode}")
            }
        } catch (cause: JSONException) {
            SubscriptionsListResult.Failed("Не получилось прочитать подписки. Попробуйте ещё раз.")
        } catch (cause: IOException) {
            SubscriptionsListResult.Failed(cause.message ?: "Сетевая ошибка загрузки подписок")
        } catch (cause: RuntimeException) {
            SubscriptionsListResult.Failed(cause.message ?: "Сетевая ошибка загрузки подписок")
        }
    }

    fun updatePreferences(
        installationId: String,
        businessSlug: String,
        serviceEnabled: Boolean,
        promoEnabled: Boolean,
    ): SubscriptionResult {
        val payload = subscriptionPayload(
            installationId = installationId,
            businessSlug = businessSlug,
            serviceEnabled = serviceEnabled,
            promoEnabled = promoEnabled,
        )
        return try {
            val response = httpPost(
                backendBaseUrl.trimEnd(*charArrayOf()) + "/subscriptions/preferences",
                payload,
            )
            if (response.statusCode in 200..299) {
                SubscriptionResult.Subscribed(businessSlug = businessSlug)
            } else {
                SubscriptionResult.Failed("Не получилось обновить настройки: backend вернул ${response.statusCode}")
            }
        } catch (cause: IOException) {
            SubscriptionResult.Failed(cause.message ?: "Сетевая ошибка обновления настроек")
        } catch (cause: RuntimeException) {
            SubscriptionResult.Failed(cause.message ?: "Сетевая ошибка обновления настроек")
        }
    }

    fun unsubscribe(
        installationId: String,
        businessSlug: String,
    ): SubscriptionResult {
        // Unsubscribing reuses the subscription payload with both flags forced to false and sends
        // it to its own endpoint. Success reports Unsubscribed, not Subscribed.
        val payload = subscriptionPayload(
            installationId = installationId,
            businessSlug = businessSlug,
            serviceEnabled = false,
            promoEnabled = false,
        )
        return try {
            val response = httpPost(
                backendBaseUrl.trimEnd(*charArrayOf()) + "/subscriptions/unsubscribe",
                payload,
            )
            if (response.statusCode in 200..299) {
                SubscriptionResult.Unsubscribed(businessSlug = businessSlug)
            } else {
                SubscriptionResult.Failed("Не получилось отписаться: backend вернул ${response.statusCode}")
            }
        } catch (cause: IOException) {
            SubscriptionResult.Failed(cause.message ?: "Сетевая ошибка отписки")
        } catch (cause: RuntimeException) {
            SubscriptionResult.Failed(cause.message ?: "Сетевая ошибка отписки")
        }
    }

    fun deleteInstallationData(installationId: String): SubscriptionResult {
        // Only the installation id is sent, escaped the same way as in subscriptionPayload, and
        // success returns Deleted carrying that id.
        val payload = """
            {"installation_id":"${escapeJson(installationId)}"}
        """.trimIndent()
        return try {
            val response = httpPost(
                backendBaseUrl.trimEnd(*charArrayOf()) + "/installations/delete",
                payload,
            )
            if (response.statusCode in 200..299) {
                SubscriptionResult.Deleted(installationId = installationId)
            } else {
                SubscriptionResult.Failed("Не получилось удалить данные: backend вернул ${response.statusCode}")
            }
        } catch (cause: IOException) {
            SubscriptionResult.Failed(cause.message ?: "Сетевая ошибка удаления данных")
        } catch (cause: RuntimeException) {
            SubscriptionResult.Failed(cause.message ?: "Сетевая ошибка удаления данных")
        }
    }

    fun subscriptionPayload(
        installationId: String,
        businessSlug: String,
        serviceEnabled: Boolean,
        promoEnabled: Boolean,
    ): String {
        // Builds single-line JSON by hand. trimIndent drops the surrounding newlines and
        // indentation, strings go through escapeJson, and booleans are written as bare literals.
        // For example, id "i1", slug "cafe", true and false give
        // {"installation_id":"i1","business_slug":"cafe","service_enabled":true,"promo_enabled":false}.
        return """
            {"installation_id":"${escapeJson(installationId)}","business_slug":"${escapeJson(businessSlug)}","service_enabled":$serviceEnabled,"promo_enabled":$promoEnabled}
        """.trimIndent()
    }
}

/**
 * Expects an object with a subscriptions array and builds one SubscriptionItem per element, in
 * array order. A bad element throws out of the whole call, so one invalid entry discards the
 * entire list.
 */
fun parseSubscriptions(body: String): List<SubscriptionItem> {
    val json = JSONObject(body)
    val array = json.getJSONArray("subscriptions")
    return List(array.length()) { index ->
        val item = array.getJSONObject(index)
        // opt yields null for a missing key and the safe cast yields null for a non-string value.
        // Both cases, like a blank string, fail the identity check.
        val businessName = item.opt("business_name") as? String
        val businessSlug = item.opt("business_slug") as? String
        if (businessName.isNullOrBlank() || businessSlug.isNullOrBlank()) {
            throw JSONException("Invalid subscription identity")
        }
        val preferences = item.getJSONObject("preferences")
        // get throws for a missing key, and a non-boolean such as "promo":"yes" casts to null and
        // is rejected below, so both flags must be real JSON booleans.
        val serviceEnabled = preferences.get("service") as? Boolean
        val promoEnabled = preferences.get("promo") as? Boolean
        if (serviceEnabled == null || promoEnabled == null) {
            throw JSONException("Invalid subscription preferences")
        }
        SubscriptionItem(
            businessName = businessName,
            businessSlug = businessSlug,
            businessDescription = item.opt("business_description") as? String ?: "",
            businessAddress = item.opt("business_address") as? String ?: "",
            businessMenuUrl = item.opt("business_menu_url") as? String ?: "",
            serviceEnabled = serviceEnabled,
            promoEnabled = promoEnabled,
            businessLogo = parsePlaceLogo(item.opt("business_logo")),
        )
    }
}

/**
 * Backslashes are doubled before quotes are escaped, so a"b becomes a\"b. In the reverse order,
 * the backslash added for the quote would be doubled too, giving a\\"b, which ends the JSON string
 * early.
 */
private fun escapeJson(value: String): String {
    return value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
}

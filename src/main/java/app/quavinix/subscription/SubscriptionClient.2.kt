package app.quavinix.subscription

import org.json.JSONException
import org.json.JSONObject

fun parseSubscriptions(body: String): List<SubscriptionItem> {
    val json = JSONObject(body)
    val array = json.getJSONArray("subscriptions")
    return List(array.length()) { index ->
        val item = array.getJSONObject(index)
        val businessName = item.opt("business_name") as? String
        val businessSlug = item.opt("business_slug") as? String
        if (businessName.isNullOrBlank() || businessSlug.isNullOrBlank()) {
            throw JSONException("Invalid subscription identity")
        }
        val preferences = item.getJSONObject("preferences")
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

private fun escapeJson(value: String): String {
    return value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
}

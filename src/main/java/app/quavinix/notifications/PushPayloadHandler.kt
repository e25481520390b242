/*
 * Turns a flat push data map into a checked PushPayload, saves it to notification history with a
 * normalised business name and slug, and then passes the saved item's id to a reconciler built
 * from the same collaborators. handle returns false without saving when parse rejects the map, and
 * true once the save and the reconciliation have run.
 */
package app.quavinix.notifications

class PushPayloadHandler(
    private val presenter: SystemNotificationPresenter,
    private val historyWriter: NotificationHistoryWriter,
    private val eventReporter: NotificationEventReporter = NoOpNotificationEventReporter,
    private val imageScheduler: NotificationImageScheduler = NoOpNotificationImageScheduler,
    private val imageUrlPolicy: NotificationImageUrlPolicy = NotificationImageUrlPolicy.httpsOnly(),
) {
    /**
     * The reconciler shares this handler's historyWriter, presenter, reporter and scheduler
     * instances.
     */
    private val deliveryEffectsReconciler = NotificationDeliveryEffectsReconciler(
        store = historyWriter,
        presenter = presenter,
        eventReporter = eventReporter,
        imageScheduler = imageScheduler,
    )

    fun handle(data: Map<String, String>): Boolean {
        val payload = parse(data) ?: return false
        // A missing or blank name falls back to the default, so "  " becomes the default name.
        val businessName = data["business_name"]?.trim()?.takeIf(String::isNotBlank)
            ?: "Маячок"
        // The slug is trimmed and lowercased, and a blank slug becomes empty; for example, " Cafe
        // " becomes "cafe".
        val businessSlug = data["business_slug"]?.trim()?.lowercase()?.takeIf(String::isNotBlank).orEmpty()
        val result = historyWriter.save(
            payload = payload,
            businessName = businessName,
            businessSlug = businessSlug,
        )
        deliveryEffectsReconciler.reconcile(result.item.id)
        return true
    }

    /**
     * Returns null unless the trimmed, lowercased type is service or promo and both the trimmed
     * title and body are non-blank; for example, type " PROMO " is accepted as promo.
     */
    fun parse(data: Map<String, String>): PushPayload? {
        val allowedTypes = setOf("service", "promo")
        val type = data["type"]?.trim()?.lowercase() ?: return null
        if (type !in allowedTypes) {
            return null
        }
        val title = data["title"]?.trim().orEmpty()
        val body = data["body"]?.trim().orEmpty()
        if (title.isBlank() || body.isBlank()) {
            return null
        }
        return PushPayload(
            type = type,
            title = title,
            body = body,
            url = data["url"]?.trim()?.takeIf { it.startsWith("https://") },
            broadcastId = data["broadcast_id"]?.trim()?.takeIf(String::isNotBlank),
            deliveryId = data["delivery_id"]?.trim()?.takeIf(String::isNotBlank),
            businessLogoUrl = imageUrlPolicy.acceptedUrlOrNull(data["business_logo_url"]),
            // image_url is used only when neither split image field is present.
            contentImageUrl = imageUrlPolicy.acceptedUrlOrNull(
                if (data.containsKey("business_logo_url") || data.containsKey("content_image_url")) {
                    // The presence of either split key, even with a blank value, stops image_url
                    // from being used; for example, a map with only business_logo_url and
                    // image_url passes content_image_url, which is null here, to the policy.
                    data["content_image_url"]
                } else {
                    data["image_url"]
                },
            ),
        )
    }
}

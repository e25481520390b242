/*
 * Saves a push payload with optional business name and slug, and reports the outcome.
 */
package app.quavinix.notifications

interface NotificationHistoryWriter : NotificationDeliveryEffectsStore {
    fun save(
        payload: PushPayload,
        businessName: String?,
        businessSlug: String?,
    ): NotificationHistorySaveResult
}

/*
 * Storage the reconciler uses to fetch one entry, list pending entries and clear an entry's
 * pending flag.
 */
package app.quavinix.notifications

interface NotificationDeliveryEffectsStore {
    fun getDeliveryEffectsItem(id: Long): NotificationHistoryItem?
    fun listPendingDeliveryEffects(): List<NotificationHistoryItem>
    fun markDeliveryEffectsComplete(id: Long): Boolean
}

/*
 * Declares access to stored history: a Flow for observers, one-off lists, a filter by business
 * slug, lookup by row id or delivery id, and clearing all rows.
 */
package app.quavinix.notifications

import kotlinx.coroutines.flow.Flow

interface NotificationHistoryReader {
    fun observe(): Flow<List<NotificationHistoryItem>>

    fun list(): List<NotificationHistoryItem>

    fun listByBusinessSlug(businessSlug: String): List<NotificationHistoryItem>

    fun get(id: Long): NotificationHistoryItem?

    fun getByDeliveryId(deliveryId: String): NotificationHistoryItem?

    fun deleteAll()
}

/*
 * Describes what a visitor report is about: either a whole sender (business) or one received
 * message. The target kind is derived from whether a message is present. Factories build either
 * kind, and the message factory copies a notification history item.
 */
package app.quavinix.reports

import app.quavinix.notifications.NotificationHistoryItem

data class VisitorReportTarget(
    val businessName: String,
    val businessSlug: String,
    val message: VisitorReportMessage? = null,
    val historyMessageId: Long? = null,
) {
    /**
     * These strings are the same target_type values that VisitorReportStore decodes.
     */
    val targetType: String
        get() = if (message == null) "sender" else "message"

    companion object {
        fun sender(businessName: String, businessSlug: String): VisitorReportTarget {
            return VisitorReportTarget(businessName, businessSlug)
        }

        /**
         * The item's id becomes historyMessageId, so pending lookups can match on that id rather
         * than on message content.
         */
        fun message(item: NotificationHistoryItem): VisitorReportTarget {
            return VisitorReportTarget(
                businessName = item.businessName,
                businessSlug = item.businessSlug,
                message = VisitorReportMessage(
                    title = item.title,
                    body = item.body,
                    receivedAtMillis = item.receivedAtMillis,
                    broadcastId = item.broadcastId,
                    deliveryId = item.deliveryId,
                ),
                historyMessageId = item.id,
            )
        }
    }
}

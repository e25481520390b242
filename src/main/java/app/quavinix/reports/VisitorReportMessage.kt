/*
 * A received message attached to a report; blank ids are omitted when sent.
 */
package app.quavinix.reports

data class VisitorReportMessage(
    val title: String,
    val body: String,
    val receivedAtMillis: Long,
    val broadcastId: String? = null,
    val deliveryId: String? = null,
)

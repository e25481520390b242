@file:JvmName("VisitorReportClientKt")

package app.quavinix.reports

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/**
 * Every call draws a new random operation_id, which submit later expects echoed back.
 */
internal fun newReportPayload(
    target: VisitorReportTarget,
    installationId: String,
    reason: String,
    comment: String,
): String = JSONObject()
    .put("installation_id", installationId)
    .put("operation_id", UUID.randomUUID().toString())
    .put("target_type", target.targetType)
    .put("business_slug", target.businessSlug)
    .put("reason", reason)
    .put("comment", comment)
    .apply {
        target.message?.let { message ->
            put(
                "message",
                JSONObject()
                    .put("title", message.title)
                    .put("body", message.body)
                    .put("received_at", Instant.ofEpochMilli(message.receivedAtMillis).toString())
                    .apply {
                        // Null or blank ids are left out instead of being sent empty.
                        message.broadcastId?.takeIf { it.isNotBlank() }?.let { put("broadcast_id", it) }
                        message.deliveryId?.takeIf { it.isNotBlank() }?.let { put("delivery_id", it) }
                    },
            )
        }
    }
    .toString()

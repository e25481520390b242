/*
 * Keeps pending visitor report operations in private shared preferences, so a report can outlive
 * the process until it is cleared. Each operation is a JSON string stored under an
 * "operation:<id>" key, and an older single "operation" key is still read. Reads go through
 * pendingReports, which turns stored entries back into reports for one installation. Writes use
 * synchronous commits and throw IOException on failure, and every write also removes a matching
 * legacy entry in the same edit.
 */
package app.quavinix.reports

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.io.IOException
import java.time.Instant

class VisitorReportStore(
    context: Context,
    name: String = "visitor-reports",
) {
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Keys are sorted, and "operation" sorts before any "operation:" key, so a legacy entry comes
     * first if one is present.
     */
    fun pendingTarget(installationId: String): VisitorReportTarget? {
        return pendingReports(installationId).firstOrNull()?.target
    }

    /**
     * Slug and target type must match; the history id decides when both sides have one, and
     * otherwise the message values are compared, which are both null for sender targets.
     */
    internal fun pending(installationId: String, target: VisitorReportTarget): PendingVisitorReport? {
        return pendingReports(installationId).firstOrNull { report ->
            report.target.businessSlug == target.businessSlug &&
                report.target.targetType == target.targetType &&
                if (report.target.historyMessageId != null && target.historyMessageId != null) {
                    report.target.historyMessageId == target.historyMessageId
                } else {
                    report.target.message == target.message
                }
        }
    }

    /**
     * Entries that are not strings or fail to decode are skipped, not reported.
     */
    private fun pendingReports(installationId: String): List<PendingVisitorReport> {
        return preferences.all
            .filter { (key, _) -> key == "operation" || key.startsWith("operation:") }
            .toSortedMap()
            .values
            .filterIsInstance<String>()
            .mapNotNull(::decode)
            .filter { report ->
                JSONObject(report.payload).getString("installation_id") == installationId
            }
    }

    private fun decode(stored: String): PendingVisitorReport? {
        // Any parse failure, missing field or unknown target type makes this return null instead
        // of throwing.
        return runCatching {
            val storedJson = JSONObject(stored)
            val payload = storedJson.getString("payload")
            val payloadJson = JSONObject(payload)
            val message = when (payloadJson.getString("target_type")) {
                "sender" -> null
                "message" -> {
                    val messageJson = payloadJson.getJSONObject("message")
                    VisitorReportMessage(
                        title = messageJson.getString("title"),
                        body = messageJson.getString("body"),
                        receivedAtMillis = Instant.parse(messageJson.getString("received_at")).toEpochMilli(),
                        broadcastId = messageJson.optString("broadcast_id").takeIf(String::isNotBlank),
                        deliveryId = messageJson.optString("delivery_id").takeIf(String::isNotBlank),
                    )
                }
                else -> throw IllegalArgumentException("Unknown visitor report target")
            }
            // The business name and history id come from the stored wrapper, while the slug and
            // message come from the payload.
            val target = VisitorReportTarget(
                businessName = storedJson.getString("business_name"),
                businessSlug = payloadJson.getString("business_slug"),
                message = message,
                historyMessageId = storedJson.takeIf { it.has("history_message_id") }
                    ?.getLong("history_message_id"),
            )
            PendingVisitorReport(target, payload)
        }.getOrNull()
    }

    /**
     * Removing the legacy entry in the same edit means the old and new copies of one operation are
     * never both left behind by this write.
     */
    internal fun persist(report: PendingVisitorReport) {
        if (
            !preferences.edit()
                .putString(
                    "operation:${report.operationId}",
                    JSONObject()
                        .put("business_name", report.target.businessName)
                        .put("payload", report.payload)
                        .apply {
                            report.target.historyMessageId?.let { historyMessageId ->
                                put("history_message_id", historyMessageId)
                            }
                        }
                        .toString(),
                )
                .apply {
                    if (legacyOperationMatches(report)) {
                        remove("operation")
                    }
                }
                .commit()
        ) {
            throw IOException("Could not persist visitor report operation")
        }
    }

    /**
     * Clearing both keys in one commit stops a legacy copy from bringing the operation back on the
     * next read.
     */
    internal fun clear(report: PendingVisitorReport) {
        if (
            !preferences.edit()
                .remove("operation:${report.operationId}")
                .apply {
                    if (legacyOperationMatches(report)) {
                        remove("operation")
                    }
                }
                .commit()
        ) {
            throw IOException("Could not clear visitor report operation")
        }
    }

    // True when the single legacy "operation" entry holds the same operation as the report.
    private fun legacyOperationMatches(report: PendingVisitorReport): Boolean {
        return preferences.getString("operation", null)
            ?.let(::decode)
            ?.operationId == report.operationId
    }
}

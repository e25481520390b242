/*
 * Holds a report target with its JSON payload text; each property read parses the payload again
 * and throws JSONException if the key is missing.
 */
package app.quavinix.reports

import org.json.JSONException
import org.json.JSONObject

internal data class PendingVisitorReport(
    val target: VisitorReportTarget,
    val payload: String,
) {
    @get:Throws(JSONException::class)
    val operationId: String
        get() = JSONObject(payload).getString("operation_id")

    val reason: String
        get() = JSONObject(payload).getString("reason")

    val comment: String
        get() = JSONObject(payload).getString("comment")
}

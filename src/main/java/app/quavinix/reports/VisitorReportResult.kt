/*
 * Outcome of one submission: Accepted carries the server's report id, while Rejected and Failed
 * carry user-facing text.
 */
package app.quavinix.reports

internal sealed interface VisitorReportResult {
    data class Accepted(val reportId: String) : VisitorReportResult
    data class Rejected(val message: String) : VisitorReportResult
    data class Failed(val message: String) : VisitorReportResult
}

package app.quavinix.reports

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.quavinix.subscription.SubscriptionClient
import app.quavinix.subscription.SubscriptionResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stores the draft before sending, so a send that is not confirmed can be repeated with the same
 * operation id. An accepted report clears the draft; a rejected one too, since the server will not
 * take it as it is; a failed one stays pending for "Повторить".
 */
internal suspend fun sendPendingReport(
    operations: VisitorReportStore,
    report: PendingVisitorReport,
    client: VisitorReportClient,
    sending: MutableState<Boolean>,
    reportId: MutableState<String?>,
    error: MutableState<String?>,
    pending: MutableState<PendingVisitorReport?>,
) {
    try {
        val result = withContext(Dispatchers.IO) {
            operations.persist(report)
            client.submit(report.payload)
        }
        when (result) {
            is VisitorReportResult.Accepted -> {
                withContext(Dispatchers.IO) { operations.clear(report) }
                pending.value = null
                error.value = null
                reportId.value = result.reportId
            }
            is VisitorReportResult.Rejected -> {
                withContext(Dispatchers.IO) { operations.clear(report) }
                pending.value = null
                error.value = result.message
            }
            is VisitorReportResult.Failed -> error.value = result.message
        }
    } catch (cause: java.io.IOException) {
        error.value = "Не удалось сохранить жалобу. Попробуйте ещё раз."
    } finally {
        sending.value = false
    }
}

/**
 * Unsubscribes from the reported place after a sent report.
 */
internal fun unsubscribe(
    scope: CoroutineScope,
    subscriptions: SubscriptionClient,
    target: VisitorReportTarget,
    installationId: String,
    unsubscribing: MutableState<Boolean>,
    error: MutableState<String?>,
    unsubscribed: MutableState<Boolean>,
    onUnsubscribed: (String) -> Unit,
) {
    unsubscribing.value = true
    error.value = null
    scope.launch {
        val result = withContext(Dispatchers.IO) { unsubscribeTarget(subscriptions, installationId, target) }
        if (result is SubscriptionResult.Failed) {
            error.value = "Не получилось отписаться. Попробуйте ещё раз."
        } else {
            unsubscribed.value = true
            onUnsubscribed(target.businessSlug)
        }
        unsubscribing.value = false
    }
}

@Composable
internal fun VisitorReportCommentCounter(commentLength: Int) {
    Text("$commentLength / 2000")
}

@Composable
internal fun VisitorReportSendLabel(sending: Boolean, attempted: Boolean) {
    Text(
        when {
            sending -> "Отправляем…"
            attempted -> "Повторить"
            else -> "Отправить жалобу"
        },
    )
}

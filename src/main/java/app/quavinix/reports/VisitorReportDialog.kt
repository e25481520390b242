/*
 * Shows a full-screen Compose dialog where a visitor picks a reason and an optional comment, then
 * sends a report about a received message to the developer. From the same dialog the visitor can
 * also cancel the prepared report or unsubscribe from the sender. The content loads any pending
 * prepared report from VisitorReportStore and fills the form from it. Sending prepares a draft
 * once, sends it through VisitorReportClient on Dispatchers.IO, and on success marks it sent and
 * dismisses. Unsubscribing runs through SubscriptionClient in its own coroutine, and a shared busy
 * flag blocks dismissal and editing while either request runs.
 */
package app.quavinix.reports

import android.os.Build
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.quavinix.subscription.SubscriptionClient
import app.quavinix.subscription.SubscriptionResult
import app.quavinix.ui.theme.Material3Spacing
import app.quavinix.ui.theme.QuavinixControls
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Saves the nullable target into a Bundle stamped with the installation id, with the message as a
 * nested Bundle and the history id written only when present. Restore yields null state when the
 * saved installation differs or no slug was saved. A missing history key restores as null rather
 * than 0. For example, a Bundle saved under installation A and restored with B gives
 * mutableStateOf(null).
 */
internal fun visitorReportTargetStateSaver(installationId: String): Saver<MutableState<VisitorReportTarget?>, Bundle> = Saver<MutableState<VisitorReportTarget?>, Bundle>(
    save = { state -> Bundle().apply { putString("installation", installationId); state.value?.let { putString("business_name", it.businessName); putString("business_slug", it.businessSlug); it.historyMessageId?.let { id -> putLong("history_message_id", id) }; it.message?.let { putBundle("message", Bundle().apply { putString("title", it.title); putString("body", it.body); putLong("received_at", it.receivedAtMillis); putString("broadcast_id", it.broadcastId); putString("delivery_id", it.deliveryId) }) } } } },
    restore = { saved -> mutableStateOf(saved.getString("business_slug")?.takeIf { saved.getString("installation") == installationId }?.let { slug -> VisitorReportTarget(saved.getString("business_name").orEmpty(), slug, saved.getBundle("message")?.let { VisitorReportMessage(it.getString("title").orEmpty(), it.getString("body").orEmpty(), it.getLong("received_at"), it.getString("broadcast_id"), it.getString("delivery_id")) }, if (saved.containsKey("history_message_id")) saved.getLong("history_message_id") else null) }) },
)

/**
 * key(target, installationId) drops every remember and rememberSaveable slot when either value
 * changes. This keeps the unkeyed remembers inside the content, such as pendingReport,
 * reportTarget and sendError, from carrying one target's state into another.
 */
@Composable
fun VisitorReportDialog(
    target: VisitorReportTarget,
    installationId: String,
    backendBaseUrl: String,
    onDismiss: () -> Unit,
    store: VisitorReportStore? = null,
    onUnsubscribed: (String) -> Unit = {},
) = key(target, installationId) {
    VisitorReportDialogContent(target, installationId, backendBaseUrl, onDismiss, store, onUnsubscribed)
}

@Composable
private fun VisitorReportDialogContent(
    target: VisitorReportTarget,
    installationId: String,
    backendBaseUrl: String,
    onDismiss: () -> Unit,
    store: VisitorReportStore?,
    onUnsubscribed: (String) -> Unit,
) {
    val context = LocalContext.current
    // A store passed in by the caller takes priority; otherwise one is built from the current
    // context and kept until store or context changes.
    val store = remember(store, context) { store ?: VisitorReportStore(context) }
    // Looks up a report already prepared for this installation and target; when one exists it
    // drives the retry state below.
    val pending = remember(store, installationId, target) { store.pending(installationId, target) }
    // reportTarget prefers the pending draft's own target, so a resumed report keeps the sender it
    // was prepared for even if the target argument differs.
    val pendingReport = remember { mutableStateOf(pending) }; val reportTarget = remember { pending?.target ?: target }
    // Both fields survive configuration changes and start from the pending draft, or empty without
    // one; an empty reason keeps the send button disabled.
    val reason = rememberSaveable { mutableStateOf(pending?.reason.orEmpty()) }; val comment = rememberSaveable { mutableStateOf(pending?.comment.orEmpty()) }
    // With a pending draft the dialog opens already showing the unconfirmed-send notice, because
    // the outcome of the earlier send is not known here.
    val sendError = remember { mutableStateOf(pending?.let { "Отправка не подтверждена. Нажмите «Повторить»." }) }
    val requestError = rememberSaveable { mutableStateOf<String?>(null) }
    // Switches the send button label to the retry text; it starts true for a resumed draft and is
    // set after any result other than Sent.
    val retryPending = rememberSaveable { mutableStateOf(pending != null) }
    // True from the send tap until the result returns; together with unsubscribing it forms busy.
    val confirmed = remember { mutableStateOf(false) }
    val confirmingUnsubscribe = remember { mutableStateOf(false) }
    val unsubscribing = remember { mutableStateOf(false) }
    val unsubscribed = rememberSaveable { mutableStateOf(false) }
    val unsubscribeError = remember { mutableStateOf<String?>(null) }
    // Both clients are rebuilt only when the backend URL changes.
    val scope = rememberCoroutineScope(); val client = remember(backendBaseUrl) { VisitorReportClient(backendBaseUrl) }
    val subscriptionClient = remember(backendBaseUrl) { SubscriptionClient(backendBaseUrl) }
    val maxComments = VisitorReportValidator.MAX_COMMENT_CODE_POINTS
    // Counts Unicode code points rather than UTF-16 chars, so a surrogate pair such as an emoji
    // counts as one toward the limit.
    val commentCount = comment.value.codePointCount(0, comment.value.length)
    // While busy, dismissal, reason selection, comment edits and all three buttons are disabled.
    val busy = confirmed.value || unsubscribing.value
    // On API 35 and above the dialog fills the screen and pads itself for the system bars; below
    // that it keeps the platform default width and a fractional-width column.
    val edgeToEdge = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM

    // Ignored while an unsubscribe request is already running.
    fun unsubscribe() {
        if (unsubscribing.value) return
        unsubscribing.value = true
        unsubscribeError.value = null
        // The network call runs on Dispatchers.IO, and the state updates after it run back in the
        // composition's scope, which is cancelled if the dialog leaves composition.
        scope.launch {
            val result = withContext(Dispatchers.IO) { subscriptionClient.unsubscribe(installationId, reportTarget.businessSlug) }
            unsubscribing.value = false
            // Only an Unsubscribed result counts as success; any other result leaves unsubscribed
            // false and shows the error text.
            if (result is SubscriptionResult.Unsubscribed) {
                unsubscribed.value = true
                onUnsubscribed(reportTarget.businessSlug)
            } else {
                unsubscribeError.value = "Не удалось подтвердить отписку. Жалоба уже отправлена."
            }
        }
    }

    // Полноэкранный гейт жалобы; закрыть его можно, только пока ничего не отправляется.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = !edgeToEdge,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Sets the package-level visitorReportDialogActive flag on every composition of the dialog
        // content.
        visitorReportDialogActive.value = true
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.scrim).pointerInput(Unit) {}, contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.let { if (edgeToEdge) it.fillMaxSize().statusBarsPadding().navigationBarsPadding() else it.fillMaxWidth(Material3Spacing.ComparisonTabExpandedFraction) }
                    .verticalScroll(rememberScrollState())
                    .padding(Material3Spacing.ContentPadding).semantics { stateDescription = "Модальное окно подтверждения. Основная страница заблокирована." },
                verticalArrangement = Arrangement.spacedBy(Material3Spacing.ContentPadding),
            ) {
                Text("Куда идёт сообщение", style = MaterialTheme.typography.headlineSmall)
                Text("Отправитель: ${reportTarget.businessName}")
                Text("Ваша жалоба уйдёт только разработчику.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(
                    "Мы также передадим код, название, серверное время, краткое содержание и краткую классификацию этого сообщения отправителю, чтобы получить от него объяснение. Текст сообщения и ваш контакт отправителю не передаются без вашего разрешения.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    "Если вы отказались продолжить с разработчиком, ваша жалоба не будет отправлена, но текст сообщения уйдёт отправителю в Contoso для решения проблемы.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    "Одновременно обобщённые сигналы, код, отправитель, категория и текущий статус уйдут на сервис сопровождения contoso.example для защиты правил Play и Contoso.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text("На ваш адрес придёт ссылка для архивации проверенного решения.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // After a successful unsubscribe the text changes to say that the report can still
                // be cancelled separately.
                Text(if (unsubscribed.value) "Вы отписаны. Вы также можете отдельно отменить эту жалобу, если отправляли её по ошибке." else "Вы также можете отдельно отменить эту жалобу или отписаться от уведомлений.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("Причина", style = MaterialTheme.typography.labelLarge)
                // Each reason row is a single selectable with the radio-button role. The inner
                // RadioButton has no click handler and cleared semantics, so accessibility
                // services announce the row once and a tap anywhere on the row selects it. The
                // stored value is the option's apiValue, not its title.
                VisitorReportReason.values().forEach { option ->
                    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(selected = reason.value == option.apiValue, enabled = !busy, role = Role.RadioButton, onClick = { reason.value = option.apiValue }), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = reason.value == option.apiValue, onClick = null, enabled = !busy, modifier = Modifier.clearAndSetSemantics {})
                        Text(option.title, modifier = Modifier.padding(start = Material3Spacing.CompactPadding))
                    }
                }
                // Input is first cut to 4000 chars, then to maxComments code points via
                // offsetByCodePoints, so the second cut never splits a surrogate pair. For
                // example, with a limit of 3, pasting "ab😀c" keeps "ab😀". That text has four code
                // points, and offsetByCodePoints(0, 3) returns 4, the index just after the emoji.
                OutlinedTextField(value = comment.value, onValueChange = {
                    if (!busy) { comment.value = it.take(4000).let { limited -> if (limited.codePointCount(0, limited.length) > maxComments) limited.substring(0, limited.offsetByCodePoints(0, maxComments)) else limited } }
                }, enabled = !busy, label = { Text("Комментарий, необязательно") }, placeholder = { Text("Например: в тексте сообщения указан поддельный адрес сайта или строка перехода.") }, supportingText = { Text("$commentCount из $maxComments знаков") }, minLines = 3, maxLines = 8, modifier = Modifier.fillMaxWidth())
                // Up to three separate errors can show at once: the send outcome, an unsubscribe
                // failure and a network failure of the last send.
                sendError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                unsubscribeError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                requestError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Column {
                    // Enabled only when nothing is running and a reason has been chosen.
                    QuavinixControls.Button(onClick = {
                        confirmed.value = true; requestError.value = null
                        scope.launch {
                            // The draft is prepared once and kept in pendingReport, so a retry
                            // resends the same draft with the same idempotency key instead of
                            // preparing a new one. store.prepare runs before the switch to
                            // Dispatchers.IO.
                            val current = pendingReport.value ?: store.prepare(installationId, reportTarget, reason.value, comment.value).also { pendingReport.value = it }
                            val result = withContext(Dispatchers.IO) { client.sendReportToDeveloper(installationId, current) }
                            // On Sent the store marks that idempotency key as sent, the draft is
                            // dropped and the dialog closes. Otherwise the draft is kept for a
                            // retry. Failed also shows the network notice, and IncompatibleState
                            // replaces the send notice with one saying the report is already on
                            // the server.
                            if (result is VisitorReportResult.Sent) { store.markSent(installationId, current.idempotencyKey); pendingReport.value = null; confirmed.value = false; onDismiss() }
                            else { confirmed.value = false; retryPending.value = true; requestError.value = if (result is VisitorReportResult.Failed) "Приватное сопровождение временно недоступно. Проверьте сеть." else null; sendError.value = if (result is VisitorReportResult.IncompatibleState) "Жалоба уже есть на сервере: повторная отправка не потребуется." else "Отправка не подтверждена. Нажмите «Повторить»." }
                        }
                    }, enabled = !busy && reason.value.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text(if (retryPending.value) "Повторить" else "Поняла, отправить эту жалобу") }
                    // Cancel deletes the prepared draft and closes the dialog only when nothing is
                    // running and the validator allows deletion for a CANCEL decision with the
                    // current draft; otherwise the tap does nothing.
                    QuavinixControls.TextButton(onClick = {
                        if (busy || !VisitorReportValidator.shouldDeletePreparedDraftWhenCancelled(HelpAgreementReviewDecision.CANCEL, pendingReport.value)) return@TextButton
                        store.deletePreparedDraftBeforeSend(installationId, reportTarget); pendingReport.value = null; sendError.value = null; onDismiss()
                    }, enabled = !busy) { Text(if (unsubscribed.value) "Не отправлять эту жалобу" else "Отменить эту жалобу") }
                    // Only opens the confirmation; the request itself starts from the alert's
                    // confirm button.
                    QuavinixControls.TextButton(onClick = { confirmingUnsubscribe.value = true }, enabled = !busy) { Text("Отписаться от уведомлений") }
                }
            }
        }
    }
    // The confirmation is composed outside the Dialog, so it appears as a separate dialog over the
    // form. Both buttons close it, and the confirm button then calls unsubscribe.
    if (confirmingUnsubscribe.value) {
        AlertDialog(onDismissRequest = { confirmingUnsubscribe.value = false }, confirmButton = {
            TextButton(onClick = { confirmingUnsubscribe.value = false; unsubscribe() }, modifier = Modifier.heightIn(min = 48.dp), colors = QuavinixControls.textButtonColors) { Text("Отписаться") }
        }, dismissButton = { TextButton(onClick = { confirmingUnsubscribe.value = false }, modifier = Modifier.heightIn(min = 48.dp), colors = QuavinixControls.textButtonColors) { Text("Не отписываться") } }, title = { Text("Отписаться от отправителя?") }, text = { Text("Вы больше не будете получать уведомления от «${reportTarget.businessName}».") },
            shape = MaterialTheme.shapes.extraLarge, containerColor = MaterialTheme.colorScheme.surface, titleContentColor = MaterialTheme.colorScheme.onSurface, textContentColor = MaterialTheme.colorScheme.onSurfaceVariant, tonalElevation = 0.dp)
    }
}

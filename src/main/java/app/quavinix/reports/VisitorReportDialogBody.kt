/*
 * Renders the report dialog in two phases, switching on whether reportId holds a value. While
 * reportId is null, it shows a form that collects a reason and an optional comment and sends a
 * report; once reportId is set, it shows a confirmation that offers to unsubscribe from the
 * target's business. The class keeps no state of its own: every value it reads or writes lives in
 * MutableState holders supplied by the caller, and writing to them recomposes the dialog. Sending
 * validates the input, stores a PendingVisitorReport in pending and launches sendPendingReport on
 * scope. Unsubscribing goes through a confirmation flag first, but after an error a press calls
 * unsubscribe directly.
 */
package app.quavinix.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import app.quavinix.UnsubscribeButtonLabel
import app.quavinix.subscription.SubscriptionClient
import app.quavinix.ui.theme.QuavinixControls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The constructor takes callbacks, clients and shared state holders, so the same dialog state
 * survives when a new instance is built on each recomposition; busy is a plain Boolean and only
 * gates the header's Close button.
 */
internal class VisitorReportDialogBody(
    private val onDismiss: () -> Unit,
    private val selectedTarget: VisitorReportTarget,
    private val scope: CoroutineScope,
    private val subscriptions: SubscriptionClient,
    private val installationId: String,
    private val unsubscribed: MutableState<Boolean>,
    private val onUnsubscribed: (String) -> Unit,
    private val busy: Boolean,
    private val reportId: MutableState<String?>,
    private val unsubscribeError: MutableState<String?>,
    private val unsubscribing: MutableState<Boolean>,
    private val confirmingUnsubscribe: MutableState<Boolean>,
    private val commentLength: Int,
    private val keyboard: SoftwareKeyboardController?,
    private val comment: MutableState<String>,
    private val reason: MutableState<String>,
    private val attempted: MutableState<Boolean>,
    private val operations: VisitorReportStore,
    private val client: VisitorReportClient,
    private val sending: MutableState<Boolean>,
    private val pending: MutableState<PendingVisitorReport?>,
    private val error: MutableState<String?>,
) {
    /**
     * The operator form lets callers emit the dialog by writing the instance followed by
     * parentheses, as with a composable function.
     */
    @Composable
    operator fun invoke() {
        val target = selectedTarget
        val controller = keyboard
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title has weight 1f, so it fills the remaining width and keeps the Close button
            // at the end of the row.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The heading wording depends only on whether the target carries a message: null
                // means the report is about the sender as a whole.
                Text(
                    if (target.message == null) {
                        "Жалоба на отправителя"
                    } else {
                        "Жалоба на сообщение"
                    },
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                // Close is disabled while busy is true; on the unsubscribe screen, the Later
                // button is a second way out.
                TextButton(
                    onDismiss,
                    enabled = !busy,
                    colors = QuavinixControls.textButtonColors,
                ) { Text("Закрыть") }
            }
            // A non-null reportId replaces the whole form with the result screen, so nothing in
            // the form can be edited after that point.
            if (reportId.value != null) {
                // Polite live regions let accessibility services announce this text when it
                // appears, without interrupting current speech.
                Text(
                    "Жалоба отправлена",
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    style = MaterialTheme.typography.headlineSmall,
                )
                // Once unsubscribed is true, the screen reduces to a status line and a single
                // button that dismisses the dialog.
                if (unsubscribed.value) {
                    Text(
                        "Подписка отключена",
                        Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                    Button(
                        onDismiss,
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        shape = MaterialTheme.shapes.medium,
                        colors = QuavinixControls.primaryButtonColors,
                    ) {
                        Text("Понятно")
                    }
                } else {
                    Text(
                        "Можно отдельно отписаться от места «${target.businessName}».",
                    )
                    // The unsubscribe error is shown only while it is set, and its presence also
                    // changes what the button below does.
                    unsubscribeError.value?.let { unsubscribeFailure ->
                        Text(
                            unsubscribeFailure,
                            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    Button(
                        {
                            // With an error present, a press retries the unsubscribe immediately
                            // and skips confirmation; otherwise it only raises
                            // confirmingUnsubscribe and starts no call from here.
                            if (unsubscribeError.value != null) {
                                unsubscribe(
                                    scope = scope,
                                    subscriptions = subscriptions,
                                    target = target,
                                    installationId = installationId,
                                    unsubscribing = unsubscribing,
                                    error = unsubscribeError,
                                    unsubscribed = unsubscribed,
                                    onUnsubscribed = onUnsubscribed,
                                )
                            } else {
                                confirmingUnsubscribe.value = true
                            }
                        },
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        enabled = !unsubscribing.value,
                        shape = MaterialTheme.shapes.medium,
                        colors = QuavinixControls.primaryButtonColors,
                    ) {
                        // The label is built from both the in-progress flag and the error, so its
                        // text can reflect a pending call or a retry.
                        with(UnsubscribeButtonLabel(unsubscribing.value, unsubscribeError.value)) { invoke() }
                    }
                    // Later is hidden once an error exists, leaving Close in the header as the way
                    // to leave without retrying.
                    if (unsubscribeError.value == null) {
                        TextButton(
                            onDismiss,
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            enabled = !unsubscribing.value,
                            colors = QuavinixControls.textButtonColors,
                        ) {
                            Text("Позже")
                        }
                    }
                }
            } else {
                // weight(1f) plus verticalScroll gives the form the remaining height and lets long
                // message bodies scroll instead of pushing the Send button off screen.
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("Отправитель: ${target.businessName}")
                    // Text returns Unit, so the elvis branch runs only when message is null, never
                    // after the message lines are drawn.
                    target.message?.let { message ->
                        Text("Сообщение: ${message.title}")
                        Text(message.body, style = MaterialTheme.typography.bodySmall)
                    } ?: Text("Жалоба относится к отправителю в целом")
                    Text("Причина жалобы", style = MaterialTheme.typography.titleMedium)
                    // Each pair is a stored key and its visible label; reason holds the key, and
                    // an empty reason means none is chosen, which the Send check rejects.
                    listOf(
                        "spam" to "Спам",
                        "fraud" to "Обман",
                        "inappropriate" to "Неприемлемый контент",
                        "other" to "Другое",
                    ).forEach { (value, label) ->
                        val selected = reason.value == value
                        // The whole row is selectable with the RadioButton role, so tapping the
                        // label selects the option and screen readers treat the row as one radio
                        // item.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(
                                    selected = selected,
                                    onClick = {
                                        reason.value = value
                                        error.value = null
                                    },
                                    role = Role.RadioButton,
                                    enabled = !sending.value && pending.value == null,
                                )
                                .padding(horizontal = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // onClick is null so the row alone handles clicks and no second click
                            // target is nested inside it.
                            RadioButton(
                                selected = selected,
                                onClick = null,
                                enabled = !sending.value && pending.value == null,
                                colors = QuavinixControls.radioButtonColors,
                            )
                            Text(label, Modifier.weight(1f).padding(vertical = 12.dp))
                        }
                    }
                    // Editing the comment clears any shown error, like picking a reason does.
                    OutlinedTextField(
                        comment.value,
                        {
                            comment.value = it
                            error.value = null
                        },
                        Modifier
                            .fillMaxWidth()
                            .semantics {
                                contentDescription = "Комментарий к жалобе"
                            },
                        enabled = !sending.value && pending.value == null,
                        label = { Text("Комментарий (необязательно)") },
                        supportingText = { VisitorReportCommentCounter(commentLength) },
                        isError = commentLength > 2000,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { controller?.hide() }),
                        singleLine = false,
                        maxLines = 3,
                        minLines = 2,
                        shape = MaterialTheme.shapes.medium,
                        colors = QuavinixControls.textFieldColors,
                    )
                    error.value?.let {
                        Text(
                            it,
                            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // The Send button validates first and starts a send only when validation
                    // passes and no send is running.
                    Button(
                        {
                            controller?.hide()
                            // The reason is checked before the length, so with no reason and a
                            // 2500-character comment only the reason message appears.
                            error.value = if (reason.value.isEmpty()) {
                                "Выберите одну причину жалобы"
                            } else if (commentLength > 2000) {
                                "Комментарий не должен превышать 2000 символов"
                            } else {
                                null
                            }
                            // The check on sending guards against a repeat press in the same
                            // frame, before the disabled state takes effect.
                            if (error.value == null && !sending.value) {
                                // attempted stays true after the first try, so the label can
                                // change for later presses.
                                attempted.value = true
                                sending.value = true
                                // A retry reuses the payload built for the first attempt
                                val report = pending.value ?: PendingVisitorReport(
                                    target,
                                    newReportPayload(target, installationId, reason.value, comment.value),
                                )
                                // Storing the report before launching locks the form at once and
                                // keeps the same payload for any later retry.
                                pending.value = report
                                // sendPendingReport gets the sending, reportId, error and pending
                                // holders, so the coroutine's results reach the screen through
                                // these holders.
                                scope.launch {
                                    sendPendingReport(operations, report, client, sending, reportId, error, pending)
                                }
                            }
                        },
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        enabled = !sending.value,
                        shape = MaterialTheme.shapes.medium,
                        colors = QuavinixControls.primaryButtonColors,
                    ) {
                        // The label depends on whether a send is running and whether one was tried
                        // before.
                        VisitorReportSendLabel(sending.value, attempted.value)
                    }
                }
            }
        }
    }
}

/*
 * Builds the entries of the subscribe screen's overflow menu inside the caller's column. A
 * report-sender item is always shown, and an unsubscribe item is added only for subscribers. Each
 * click sets the shared menuExpanded state to false before calling its callback, so the menu
 * closes first.
 */
package app.quavinix.subscription

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Items of the subscribe screen's overflow menu; each item closes the menu before running its action.
@Composable
internal fun ColumnScope.SubscribeScreenDropdownContent(
    menuExpanded: MutableState<Boolean>,
    onReportSender: () -> Unit,
    subscribed: Boolean,
    busy: Boolean,
    preferencesSaving: Boolean,
    onUnsubscribe: () -> Unit,
) {
    // No enabled argument is passed, so this item uses the default and stays clickable even while
    // busy.
    DropdownMenuItem(
        text = ReportSenderItemText,
        onClick = {
            menuExpanded.value = false
            onReportSender()
        },
        leadingIcon = ReportSenderItemIcon,
    )
    // The divider and the unsubscribe item share this check, so the divider never appears by
    // itself.
    if (subscribed) {
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 12.dp),
            color = MaterialTheme.colorScheme.outlineVariant
        )
        // Enabled only when neither flag is set; for example, busy=false with
        // preferencesSaving=true gives enabled=false.
        DropdownMenuItem(
            text = UnsubscribeItemText,
            onClick = {
                menuExpanded.value = false
                onUnsubscribe()
            },
            leadingIcon = UnsubscribeItemIcon,
            enabled = !busy && !preferencesSaving,
        )
    }
}

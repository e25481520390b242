/*
 * Supplies a subscription card's dropdown actions: report sender and unsubscribe, split by an
 * inset divider. Each item first sets the shared menuExpanded state to false to close the menu,
 * then calls its callback. Both items are disabled while busy.
 */
package app.quavinix

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Report
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * menuExpanded belongs to the caller's menu, and writing false to it is what hides the menu.
 */
@Composable
internal fun ColumnScope.SubscriptionCardMenuItems(
    busy: Boolean,
    menuExpanded: MutableState<Boolean>,
    onReport: () -> Unit,
    onUnsubscribe: () -> Unit
) {
    // The icon is decorative with a null description, so the text label carries the meaning.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.report_sender)) },
        onClick = {
            menuExpanded.value = false
            onReport()
        },
        enabled = !busy,
        leadingIcon = { Icon(Icons.Outlined.Report, contentDescription = null) }
    )
    // The 12 dp horizontal padding insets the divider from both menu edges.
    HorizontalDivider(
        color = MaterialTheme.colorScheme.outlineVariant,
        modifier = Modifier.padding(horizontal = 12.dp)
    )
    // Same close-then-call order as the report item, so the menu shuts before unsubscribing.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.unsubscribe)) },
        onClick = {
            menuExpanded.value = false
            onUnsubscribe()
        },
        enabled = !busy,
        leadingIcon = { Icon(Icons.Outlined.Notifications, contentDescription = null) }
    )
}

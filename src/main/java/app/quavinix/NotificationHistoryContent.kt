/*
 * Shows the notification history tab by wrapping the current history items in a UI state for the
 * history screen, and connects the screen's report, open-sender and search actions to the tab's
 * shared state and navigation.
 */
package app.quavinix

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import app.quavinix.notifications.NotificationHistoryScreen
import app.quavinix.notifications.NotificationHistoryUiState
import app.quavinix.reports.VisitorReportTarget

@Composable
internal fun MainTabContent.HistoryTabContent() {
    NotificationHistoryScreen(state = NotificationHistoryUiState(historyItems.value), onReportMessage = { item ->
        reportTarget.value = VisitorReportTarget.message(item)
    }, openSender = { item -> openPlace(item.businessSlug, historyReturn = MainTab.History) }) { open ->
        IconButton(onClick = open) { Icon(Icons.Filled.Search, contentDescription = "Поиск по сообщениям") }
    }
}

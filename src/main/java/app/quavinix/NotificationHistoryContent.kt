package app.quavinix

import androidx.compose.runtime.Composable
import app.quavinix.notifications.NotificationHistoryScreen
import app.quavinix.notifications.NotificationHistoryUiState
import app.quavinix.reports.VisitorReportTarget

@Composable
private fun NotificationHistoryContent() {
    // Reporting only records the target. Opening a place passes MainTab.History as the tab to
    // return to.
    NotificationHistoryScreen(uiState = NotificationHistoryUiState(historyItems), onReport = { item ->
        reportTarget = VisitorReportTarget.message(item)
    }, onOpenPlace = { item -> openPlace(item.businessSlug, historyReturn = MainTab.History) }) {}
}

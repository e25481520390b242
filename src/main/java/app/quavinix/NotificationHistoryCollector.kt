/*
 * Writes every list that a flow emits into a Compose MutableState, replacing the previous list so
 * readers of that state see the newest history.
 */
package app.quavinix

import androidx.compose.runtime.MutableState

import app.quavinix.notifications.NotificationHistoryItem

import kotlinx.coroutines.flow.FlowCollector

internal class NotificationHistoryCollector(
    private val historyItems: MutableState<List<NotificationHistoryItem>>,
) : FlowCollector<List<NotificationHistoryItem>> {
    override suspend fun emit(value: List<NotificationHistoryItem>) {
        historyItems.value = value
    }
}

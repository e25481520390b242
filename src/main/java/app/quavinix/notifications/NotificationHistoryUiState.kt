/*
 * Wraps history items and gives an empty-state message when there are none.
 */
package app.quavinix.notifications

data class NotificationHistoryUiState(
    val items: List<NotificationHistoryItem>,
) {
    val emptyMessage: String? = if (items.isEmpty()) "Уведомлений пока нет." else null
}

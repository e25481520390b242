/*
 * Adds a place's message history to a lazy list: an optional heading, a placeholder row when there
 * are no messages, then the messages grouped by the local calendar day they arrived, each group
 * led by a day label unless edge-to-edge mode is on. Every key includes a business slug, so
 * sections for several places can share one list.
 */
package app.quavinix.subscription

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import app.quavinix.notifications.MessageCard
import app.quavinix.notifications.NotificationHistoryItem
import app.quavinix.notifications.messageDayLabel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

internal fun LazyListScope.placeMessageHistory(
    businessSlug: String,
    messages: List<NotificationHistoryItem>,
    onReportMessage: (NotificationHistoryItem) -> Unit,
    showHeading: Boolean = true,
    edgeToEdge: Boolean = false,
) {
    if (showHeading) {
        item(key = "place-history-$businessSlug") {
            Text(
                text = "Сообщения заведения",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
    // With no messages the grouping below yields nothing, so this row is the only content after
    // the heading.
    if (messages.isEmpty()) {
        item(key = "place-history-empty-$businessSlug") {
            if (edgeToEdge) {
                PlaceSectionPlaceholder("Сообщений пока нет")
            } else {
                Text(
                    "Сообщений пока нет",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // Zone and today are read once so grouping and day labels agree; a message received at 23:30
    // UTC falls on the next day in a UTC+3 zone.
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    // Messages are grouped by the local day they were received, keeping their original order.
    messages.groupBy { Instant.ofEpochMilli(it.receivedAtMillis).atZone(zone).toLocalDate() }
        .forEach { (day, dayMessages) ->
            if (!edgeToEdge) {
                item(key = "place-history-day:$businessSlug:$day") {
                    Text(
                        text = messageDayLabel(day, today),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // Keys use each message's own slug and id, so two messages sharing both would clash in
            // the list.
            items(
                items = dayMessages,
                key = { message -> "place-message:${message.businessSlug}:${message.id}" },
            ) { message ->
                MessageCard(message, onReportMessage, feed = edgeToEdge)
            }
        }
}

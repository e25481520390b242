/*
 * Renders one received notification message either as a full-width feed item or as a Material
 * card, chosen by the feed flag. MessageCard picks the layout and stacks the author header, the
 * body, optional media and an optional link; each piece takes the same feed flag to switch sizes
 * and typography. The link appears only when placeMessageAddressOrNull returns an address for
 * item.url, and media appears only for the "ready" or "pending" image states. Reporting and
 * opening a place are passed out through callbacks, and timestamps become day labels with 24-hour
 * time in the device zone.
 */
package app.quavinix.notifications

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.quavinix.R
import app.quavinix.subscription.openPlaceBrowserLink
import app.quavinix.subscription.placeMessageAddressOrNull
import app.quavinix.ui.QuavinixCachedImage
import app.quavinix.ui.theme.QuavinixControls
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Entry point for one history item. When feed is true it builds the feed layout and returns early,
 * so the card branch below runs only when feed is false. Passing null for onOpenPlace leaves the
 * author header without a click action.
 */
@Composable
fun MessageCard(
    item: NotificationHistoryItem,
    onReportMessage: (NotificationHistoryItem) -> Unit,
    onOpenPlace: ((NotificationHistoryItem) -> Unit)? = null,
    feed: Boolean = false
) {
    // Computed once and shared by both branches; a null result hides the link entirely.
    val address = placeMessageAddressOrNull(item.url)
    if (feed) {
        Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
            Column {
                MessageAuthor(
                    item,
                    onReportMessage,
                    onOpenPlace,
                    feed = true,
                    modifier = Modifier.padding(start = 12.dp, end = 0.dp, top = 13.dp, bottom = 8.dp)
                )
                MessageBody(item, showTitle = true, feed = true, modifier = Modifier.padding(start = 13.dp, end = 13.dp, bottom = 13.dp))
                // "pending" counts as media too, so the fixed-ratio box is laid out before the
                // image is ready; any other imageState value skips the block.
                val hasMedia = item.imageState == "ready" ||
                    item.imageState == "pending"
                if (hasMedia) {
                    // The ratio is width over height, so a 360dp-wide feed item gets a media box
                    // about 138.6dp tall.
                    Box(
                        modifier = Modifier.fillMaxWidth().aspectRatio(2.5971014492753623f).testTag("place-feed-media"),
                        contentAlignment = Alignment.TopStart
                    ) {
                        QuavinixCachedImage(item, NotificationImageRole.CONTENT_MEDIA, Modifier.fillMaxSize())
                    }
                }
                // In feed mode an 8dp spacer follows the link. Without an address there is neither
                // link nor spacer, and the divider sits directly under the body or media.
                address?.let { MessageLink(item, it, feed = true); Spacer(Modifier.height(8.dp)) }
                // Separates this item from the next one in the feed.
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }
        }
        return
    }
    // Card layout: the sub-composables get no padding modifiers here, so they use their default
    // Modifier.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column {
            MessageAuthor(item, onReportMessage, onOpenPlace)
            MessageBody(item, showTitle = true)
            if (item.imageState == "ready" || item.imageState == "pending") {
                MessageMedia(item, Modifier.fillMaxWidth())
            }
            address?.let { MessageLink(item, it) }
        }
    }
}

@Composable
internal fun MessageAuthor(
    item: NotificationHistoryItem,
    onReportMessage: (NotificationHistoryItem) -> Unit,
    onOpenPlace: ((NotificationHistoryItem) -> Unit)?,
    feed: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Keyed on id and businessSlug, so the menu state resets when this slot shows a different
    // message. Plain remember means an open menu is not restored after recreation.
    var menuExpanded by remember(item.id, item.businessSlug) { mutableStateOf(false) }
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // With no callback the header gets a bare Modifier, so it has neither a click action nor
        // the open-place description.
        val openModifier = if (onOpenPlace == null) {
            Modifier
        } else {
            Modifier
                .clip(MaterialTheme.shapes.small)
                .clickable(
                    onClickLabel = "Открыть место",
                    role = Role.Button,
                    onClick = { onOpenPlace(item) }
                )
                .semantics { contentDescription = "Открыть место «${item.businessName}»" }
        }
        // weight(1f) gives the clickable name area all remaining width and pushes the menu button
        // to the end. The 48dp minimum height keeps the touch target usable.
        Row(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .then(openModifier),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (feed) 11.dp else 10.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(if (feed) 46.dp else 40.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                // The initial is composed before the logo, so the logo is drawn over it. The
                // letter shows wherever the image draws nothing; an empty businessName yields
                // empty text.
                Text(
                    item.businessName.take(1).uppercase(),
                    style = if (feed) MaterialTheme.typography.titleSmall.copy(fontSize = 18.sp)
                    else MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                QuavinixCachedImage(item, NotificationImageRole.BUSINESS_LOGO, Modifier.fillMaxSize(), 192, 192)
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    item.businessName,
                    style = if (feed) MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp)
                    else MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                // Formatted as day label plus time, for example the today label followed by ",
                // 14:05".
                Text(
                    messageReceivedLabel(item.receivedAtMillis),
                    style = if (feed) MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp)
                    else MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        Box(contentAlignment = Alignment.TopStart) {
            // Tapping only opens the menu; the menu's own item performs the report.
            IconButton(onClick = { menuExpanded = true }, modifier = Modifier.size(48.dp)) {
                // Rotating the vertical-dots icon by 90 degrees shows it horizontally.
                Icon(
                    Icons.Default.MoreVert,
                    contentDescription = "Действия сообщения «${item.title}»",
                    modifier = Modifier.rotate(90f),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Declared inside the same Box as the button, so the menu opens anchored to it.
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
                shape = MaterialTheme.shapes.small,
                containerColor = MaterialTheme.colorScheme.surface,
                tonalElevation = 0.dp,
                shadowElevation = 2.dp
            ) {
                // Closes the menu before handing the item to the caller.
                DropdownMenuItem(
                    text = { Text("Пожаловаться на сообщение") },
                    onClick = { menuExpanded = false; onReportMessage(item) }
                )
            }
        }
    }
}

@Composable
internal fun MessageBody(
    item: NotificationHistoryItem,
    showTitle: Boolean,
    feed: Boolean = false,
    modifier: Modifier = Modifier
) {
    // rememberSaveable keeps the expanded state across recreation. The keys reset it to collapsed
    // when the message identity or its body text changes.
    var expanded by rememberSaveable(item.id, item.businessSlug, item.body) { mutableStateOf(false) }
    val measurer = rememberTextMeasurer()
    val style = if (feed) MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 19.sp)
    else MaterialTheme.typography.bodyMedium
    // BoxWithConstraints provides the real available width that the measurement below needs.
    BoxWithConstraints(modifier = modifier) {
        // Always measures with a 3-line limit, whatever the expanded state, so hasVisualOverflow
        // reports whether the collapsed text would be cut off. That keeps the toggle visible after
        // expanding, letting the user collapse again. Short bodies never show the button.
        val result = measurer.measure(
            text = AnnotatedString(item.body),
            style = style,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            constraints = Constraints(maxWidth = constraints.maxWidth)
        )
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (showTitle) MessageTitle(item.title, feed)
            Text(
                text = item.body,
                style = style,
                maxLines = if (expanded) Int.MAX_VALUE else 3,
                overflow = TextOverflow.Ellipsis
            )
            if (result.hasVisualOverflow) {
                // A fresh interaction source is created each time expanded flips, so press state
                // from the previous tap does not carry over.
                val interactionSource = remember(expanded) { MutableInteractionSource() }
                TextButton(
                    onClick = { expanded = !expanded },
                    colors = QuavinixControls.textButtonColors,
                    interactionSource = interactionSource,
                    modifier = Modifier.semantics {
                        // The spoken label follows the current state and names the message title,
                        // so screen readers can tell toggles apart in a list.
                        contentDescription = if (expanded) {
                            "Свернуть сообщение «${item.title}»"
                        } else {
                            "Читать полностью сообщение «${item.title}»"
                        }
                    }
                ) {
                    Text(if (expanded) "Свернуть" else "Читать полностью")
                }
            }
        }
    }
}

@Composable
internal fun MessageLink(item: NotificationHistoryItem, address: String, feed: Boolean = false) {
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    // Remembered with address, handler and context as keys, so the lambda is rebuilt only when one
    // of them changes. When openPlaceBrowserLink reports failure by returning false, a short toast
    // is shown instead.
    val openLink = remember(address, uriHandler, context) {
        {
            if (!openPlaceBrowserLink(uriHandler, address)) {
                Toast.makeText(context, "Не получилось открыть ссылку.", Toast.LENGTH_SHORT).show()
            }
            // The explicit Unit fixes the lambda type as () -> Unit, which both onClick parameters
            // below expect.
            Unit
        }
    }
    val openLabel = "Открыть ссылку сообщения «${item.title}»"
    if (feed) {
        // clickable is applied before padding, so the padded area also responds to taps. The
        // semantics label replaces the need for an icon description.
        Row(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button, onClick = openLink)
                .semantics { contentDescription = openLabel }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The icon has a null description because the row's semantics already carries the
            // spoken label.
            Icon(painterResource(R.drawable.ic_open_in_new), null, Modifier.size(22.dp))
            Text("Открыть ссылку", modifier = Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    } else {
        // Card mode uses a full-width Button with the same handler and label as the feed row.
        Button(
            onClick = openLink,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .semantics { contentDescription = openLabel },
            shape = MaterialTheme.shapes.small,
            colors = QuavinixControls.primaryButtonColors
        ) {
            Text(
                "Открыть ссылку",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
internal fun MessageTitle(title: String, feed: Boolean = false) {
    // Feed mode enlarges the title to 18.5sp with a 24sp line height; card mode keeps the theme
    // titleMedium.
    Text(
        text = title,
        style = if (feed) MaterialTheme.typography.titleMedium.copy(fontSize = 18.5.sp, lineHeight = 24.sp)
            else MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
internal fun MessageMedia(item: NotificationHistoryItem, modifier: Modifier) {
    // The caller's modifier is extended with the small-shape clip and a "message-media" test tag.
    QuavinixCachedImage(
        item,
        NotificationImageRole.CONTENT_MEDIA,
        modifier.clip(MaterialTheme.shapes.small).testTag("message-media")
    )
}

/**
 * Compares whole dates with equals. If today is the 10th, the 10th gives the today label and the
 * 9th the yesterday label. The 8th, or any future day, falls to the formatted branch, giving the
 * day number, the full month name in Russian and the year. today defaults to the current date but
 * can be passed in for a fixed reference.
 */
fun messageDayLabel(day: LocalDate, today: LocalDate = LocalDate.now()): String = when (day) {
    today -> "Сегодня"
    today.minusDays(1) -> "Вчера"
    else -> day.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ru")))
}

/**
 * Converts epoch milliseconds in the system default zone, so the same timestamp can land on a
 * different day, and therefore a different label, on devices in other zones.
 */
private fun messageReceivedLabel(receivedAtMillis: Long): String {
    val received = Instant.ofEpochMilli(receivedAtMillis)
        .atZone(ZoneId.systemDefault())
    val day = messageDayLabel(received.toLocalDate())
    // HH is the 24-hour field, so 2:05 PM prints as 14:05.
    val time = received.format(DateTimeFormatter.ofPattern("HH:mm"))
    return "$day, $time"
}

/*
 * Lays out one notification history card top to bottom: an author row with report and open-place
 * actions, the title, a fixed-height media strip, the body, and a link only when an address is
 * given.
 */
package app.quavinix.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.MessageCardColumnContent(
  item: NotificationHistoryItem,
  onReportMessage: (NotificationHistoryItem) -> Unit,
  onOpenPlace: (NotificationHistoryItem) -> Unit,
  address: String?,
) {
  // The inner Column adds 14dp padding around the content and a 10dp gap between each child.
  Column(
    modifier = Modifier.padding(14.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    MessageAuthor(item, onReportMessage, onOpenPlace)
    MessageTitle(item.title)
    MessageMedia(
      item = item,
      modifier = Modifier.fillMaxWidth().height(120.dp),
    )
    // The title is already shown above, so the body is drawn without it.
    MessageBody(item = item, showTitle = false, modifier = Modifier.fillMaxWidth())
    // A null address leaves the link row out entirely.
    address?.let { MessageLink(item = item, address = it) }
  }
}

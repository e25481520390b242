/*
 * Renders the subscription at a given position in items as a SubscriptionCard, paired with the
 * notification-history entry that latestByPlace holds for its businessSlug. Each of the three
 * callbacks is bound to the item through an action object kept with remember and keyed on that
 * callback and the item.
 */
package app.quavinix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.quavinix.notifications.NotificationHistoryItem
import app.quavinix.subscription.SubscriptionItem

internal class SubscriptionItemsContent(
    private val items: List<SubscriptionItem>,
    private val latestByPlace: Map<String, NotificationHistoryItem>,
    private val isBusy: (SubscriptionItem) -> Boolean,
    private val onOpen: (SubscriptionItem) -> Unit,
    private val onReport: (SubscriptionItem) -> Unit,
    private val onUnsubscribe: (SubscriptionItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // latest is null when latestByPlace has no entry for the slug. isBusy is called on every
        // recomposition rather than remembered, so the card sees the current busy state.
        SubscriptionCard(
            item = item,
            latest = latestByPlace[item.businessSlug],
            isBusy = isBusy(item),
            onOpen = remember(onOpen, item) { OpenSubscriptionAction(onOpen, item) },
            onReport = remember(onReport, item) { SubscriptionReportAction(onReport, item) },
            onUnsubscribe = remember(onUnsubscribe, item) { SubscriptionUnsubscribeAction(onUnsubscribe, item) },
        )
    }
}

/*
 * Works like SubscriptionItemsContent, but the open action is built by SubscriptionOpenAction and
 * also receives the software keyboard controller. Report and unsubscribe actions are built the
 * same way in both classes.
 */
package app.quavinix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController

import app.quavinix.notifications.NotificationHistoryItem
import app.quavinix.subscription.SubscriptionItem

internal class SubscriptionItemsContentWithKeyboard(
    private val items: List<SubscriptionItem>,
    private val latestByPlace: Map<String, NotificationHistoryItem>,
    private val isBusy: (SubscriptionItem) -> Boolean,
    private val keyboard: SoftwareKeyboardController?,
    private val onOpen: (SubscriptionItem) -> Unit,
    private val onReport: (SubscriptionItem) -> Unit,
    private val onUnsubscribe: (SubscriptionItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        SubscriptionCard(
            item = item,
            latest = latestByPlace[item.businessSlug],
            isBusy = isBusy(item),
            onOpen = remember(keyboard, onOpen, item) { SubscriptionOpenAction(keyboard, onOpen, item) },
            onReport = remember(onReport, item) { SubscriptionReportAction(onReport, item) },
            onUnsubscribe = remember(onUnsubscribe, item) { SubscriptionUnsubscribeAction(onUnsubscribe, item) },
        )
    }
}

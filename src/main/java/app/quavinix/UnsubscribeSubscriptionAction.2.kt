package app.quavinix

import app.quavinix.subscription.SubscriptionItem

/**
 * Binds one item to onUnsubscribe, giving a no-argument click handler.
 */
internal class UnsubscribeSubscriptionAction(
    private val onUnsubscribe: (SubscriptionItem) -> Unit,
    private val item: SubscriptionItem,
) : Function0<Unit> {
    override operator fun invoke() {
        onUnsubscribe(item)
    }
}

/*
 * Binds one item to the unsubscribe callback as a click action that takes no arguments.
 */
package app.quavinix

import app.quavinix.subscription.SubscriptionItem

internal class SubscriptionUnsubscribeAction(private val onUnsubscribe: (SubscriptionItem) -> Unit, private val item: SubscriptionItem) : () -> Unit {
    override fun invoke() = onUnsubscribe(item)
}

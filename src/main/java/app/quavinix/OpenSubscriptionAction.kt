/*
 * Zero-argument callback that passes its captured SubscriptionItem to onOpen on every invocation.
 */
package app.quavinix

import app.quavinix.subscription.SubscriptionItem

internal class OpenSubscriptionAction(
    private val onOpen: (SubscriptionItem) -> Unit,
    private val item: SubscriptionItem,
) : () -> Unit {
    override operator fun invoke() {
        onOpen(item)
    }
}

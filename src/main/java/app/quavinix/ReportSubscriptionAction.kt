/*
 * Zero-argument callback that passes its captured SubscriptionItem to onReport on every
 * invocation.
 */
package app.quavinix

import app.quavinix.subscription.SubscriptionItem

internal class ReportSubscriptionAction(
    private val onReport: (SubscriptionItem) -> Unit,
    private val item: SubscriptionItem,
) : () -> Unit {
    override operator fun invoke() {
        onReport(item)
    }
}

/*
 * Binds one item to the report callback as a click action that takes no arguments.
 */
package app.quavinix

import app.quavinix.subscription.SubscriptionItem

internal class SubscriptionReportAction(private val onReport: (SubscriptionItem) -> Unit, private val item: SubscriptionItem) : () -> Unit {
    override fun invoke() = onReport(item)
}

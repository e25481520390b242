/*
 * Cancels an installation's subscription to a chosen visitor-report target through the
 * subscription client.
 */
package app.quavinix.reports

import app.quavinix.subscription.SubscriptionClient
import app.quavinix.subscription.SubscriptionResult

internal fun unsubscribeTarget(
    subscriptions: SubscriptionClient,
    installationId: String,
    selectedTarget: VisitorReportTarget,
): SubscriptionResult {
    // Only businessSlug identifies the target; the client's result is returned unchanged.
    return subscriptions.unsubscribe(installationId, selectedTarget.businessSlug)
}

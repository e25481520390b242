/*
 * Outcome of loading subscriptions: the item list or a failure reason.
 */
package app.quavinix.subscription

sealed interface SubscriptionsListResult {
    data class Loaded(val items: List<SubscriptionItem>) : SubscriptionsListResult
    data class Failed(val reason: String) : SubscriptionsListResult
}

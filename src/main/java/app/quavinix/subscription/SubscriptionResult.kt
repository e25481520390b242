/*
 * Outcomes of subscribe, unsubscribe and delete requests: each success carries its key, a failure
 * carries its reason.
 */
package app.quavinix.subscription

sealed interface SubscriptionResult {
    data class Subscribed(val businessSlug: String) : SubscriptionResult
    data class Unsubscribed(val businessSlug: String) : SubscriptionResult
    data class Deleted(val installationId: String) : SubscriptionResult
    data class Failed(val reason: String) : SubscriptionResult
}

/*
 * Sends the edited service and promo toggles for a business slug to the subscription client. The
 * request is sent under the installation id that the state holds at the moment of the call.
 */
package app.quavinix

import androidx.compose.runtime.MutableState
import app.quavinix.subscription.SubscribeScreenState
import app.quavinix.subscription.SubscriptionClient
import app.quavinix.subscription.SubscriptionResult

internal suspend fun updateSubscriptionPreferences(
    subscriptionClient: SubscriptionClient,
    slug: String,
    updated: SubscribeScreenState,
    installationIdState: MutableState<String>
): SubscriptionResult = subscriptionClient.updatePreferences(
    installationIdState.value,
    slug,
    updated.serviceEnabled,
    updated.promoEnabled
)

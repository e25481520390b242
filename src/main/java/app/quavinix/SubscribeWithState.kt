/*
 * Sends one subscribe request for the given screen state through the client, using the
 * installation ID the caller passes as already registered, and returns its result.
 */
package app.quavinix

import app.quavinix.subscription.SubscribeScreenState
import app.quavinix.subscription.SubscriptionClient
import app.quavinix.subscription.SubscriptionResult

suspend fun subscribeWithState(
    subscriptionClient: SubscriptionClient,
    registeredInstallationId: String,
    state: SubscribeScreenState
): SubscriptionResult = subscriptionClient.subscribe(
    installationId = registeredInstallationId,
    state = state,
)

/*
 * Passes its state holders, mutex, scope and clients straight to loadSubscriptions and does
 * nothing else; because the holders themselves are shared, whatever the load writes into them is
 * seen by all code holding the same objects.
 */
package app.quavinix

import androidx.compose.runtime.MutableState

import app.quavinix.geopush.GeoPushSyncCoordinator
import app.quavinix.subscription.SubscriptionClient
import app.quavinix.subscription.SubscriptionItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Private and suspending, so it can only be called from this file inside a coroutine.
 */
private suspend fun loadSubscriptionsSecond(
    subscriptionsMutex: Mutex,
    confirmedPlaceLogos: MutableMap<String, ConfirmedPlaceLogo>,
    scope: CoroutineScope,
    status: MutableState<AppStatus>,
    transientMessage: MutableState<String?>,
    isRefreshingSubscriptions: MutableState<Boolean>,
    preferenceEpoch: MutableState<Long>,
    membershipRevision: MutableState<Long>,
    subscriptionClient: SubscriptionClient,
    installationId: MutableState<String?>,
    subscriptions: MutableState<List<SubscriptionItem>>,
    subscriptionsKnown: MutableState<Boolean>,
    subscriptionsError: MutableState<String?>,
    geoPushSyncCoordinator: GeoPushSyncCoordinator,
) {
    // Several arguments share a type, such as transientMessage, installationId and
    // subscriptionsError, so a reordering still compiles; any exception thrown here reaches the
    // caller unchanged.
    loadSubscriptions(
        subscriptionsMutex, confirmedPlaceLogos, scope, status, transientMessage, isRefreshingSubscriptions, preferenceEpoch, membershipRevision, subscriptionClient, installationId, subscriptions, subscriptionsKnown, subscriptionsError, geoPushSyncCoordinator
    )
}

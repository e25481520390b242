/*
 * Starts the subscription load used when the app opens by passing the mutex, the client, the
 * geo-push coordinator and every shared state holder straight through to loadSubscriptions. It
 * adds no logic of its own, so locking and state updates are whatever loadSubscriptions does.
 */
package app.quavinix

import androidx.compose.runtime.MutableState
import app.quavinix.geopush.GeoPushSyncCoordinator
import app.quavinix.subscription.SubscriptionClient
import app.quavinix.subscription.SubscriptionItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * The caller's opening check is passed on as isCurrentLoad, and preserveMessagesWhenUnchanged is
 * fixed to false for every load started here. The function returns whatever loadSubscriptions
 * returns.
 */
internal suspend fun loadSubscriptionsOnOpen(
    isCurrentOpening: () -> Boolean,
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
    geoPushSyncCoordinator: GeoPushSyncCoordinator
) = loadSubscriptions(
    subscriptionsMutex = subscriptionsMutex,
    confirmedPlaceLogos = confirmedPlaceLogos,
    scope = scope,
    status = status,
    transientMessage = transientMessage,
    isRefreshingSubscriptions = isRefreshingSubscriptions,
    preferenceEpoch = preferenceEpoch,
    membershipRevision = membershipRevision,
    subscriptionClient = subscriptionClient,
    installationId = installationId,
    subscriptions = subscriptions,
    subscriptionsKnown = subscriptionsKnown,
    subscriptionsError = subscriptionsError,
    geoPushSyncCoordinator = geoPushSyncCoordinator,
    preserveMessagesWhenUnchanged = false,
    isCurrentLoad = isCurrentOpening
)

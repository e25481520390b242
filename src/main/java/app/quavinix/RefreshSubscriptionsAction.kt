/*
 * Packages the state holders, mutex, subscription client and geo-push coordinator that a
 * subscription refresh needs into one object. That object can be handed around as a plain () ->
 * Unit callback. Each invocation forwards the same captured references to refreshSubscriptions, so
 * every refresh works on the shared state the caller created.
 */
package app.quavinix

import androidx.compose.runtime.MutableState

import app.quavinix.geopush.GeoPushSyncCoordinator
import app.quavinix.subscription.SubscriptionClient
import app.quavinix.subscription.SubscriptionItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Only references are stored, not snapshots of their values, so each call sees whatever the states
 * and the logo map contain at that moment.
 */
internal class RefreshSubscriptionsAction(
    private val scope: CoroutineScope,
    private val isRefreshingSubscriptions: MutableState<Boolean>,
    private val subscriptionsMutex: Mutex,
    private val confirmedPlaceLogos: MutableMap<String, ConfirmedPlaceLogo>,
    private val status: MutableState<AppStatus>,
    private val transientMessage: MutableState<String?>,
    private val preferenceEpoch: MutableState<Long>,
    private val membershipRevision: MutableState<Long>,
    private val subscriptionClient: SubscriptionClient,
    private val installationId: MutableState<String?>,
    private val subscriptions: MutableState<List<SubscriptionItem>>,
    private val subscriptionsKnown: MutableState<Boolean>,
    private val subscriptionsError: MutableState<String?>,
    private val geoPushSyncCoordinator: GeoPushSyncCoordinator,
) : () -> Unit {
    override fun invoke() {
        // Unlike the call in subscribeFromPlace, no isCurrentOpening check is passed here.
        refreshSubscriptions(
            scope = scope,
            isRefreshingSubscriptions = isRefreshingSubscriptions,
            subscriptionsMutex = subscriptionsMutex,
            confirmedPlaceLogos = confirmedPlaceLogos,
            status = status,
            transientMessage = transientMessage,
            preferenceEpoch = preferenceEpoch,
            membershipRevision = membershipRevision,
            subscriptionClient = subscriptionClient,
            installationId = installationId,
            subscriptions = subscriptions,
            subscriptionsKnown = subscriptionsKnown,
            subscriptionsError = subscriptionsError,
            geoPushSyncCoordinator = geoPushSyncCoordinator,
        )
    }
}

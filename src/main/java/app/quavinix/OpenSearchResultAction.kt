/*
 * Turns a tapped PublicBusinessSearchItem into a request to open that place. The class implements
 * (PublicBusinessSearchItem) -> Unit, so it can be used directly as a handler for clicks on search
 * results. It holds the coroutine scope, both clients, the geo-push coordinator and the many state
 * holders shared by the place screen and the subscription list. On each call it passes all of
 * them, plus the item's slug, to the top-level openPlace function. Nothing is computed here: the
 * class only keeps those references together between calls.
 */
package app.quavinix

import android.os.Bundle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.quavinix.geopush.GeoPushSyncCoordinator
import app.quavinix.subscription.PublicBusinessClient
import app.quavinix.subscription.PublicBusinessSearchItem
import app.quavinix.subscription.SubscribeScreenState
import app.quavinix.subscription.SubscriptionClient
import app.quavinix.subscription.SubscriptionItem

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * selectedTabName is passed on as openPlace's selectedTab parameter, and every other parameter
 * keeps its own name. The Mutex and CompletableDeferred are forwarded as the same instances. Any
 * locking or waiting that openPlace does through them is therefore shared with everything else
 * that holds those objects.
 */
internal class OpenSearchResultAction(
    private val selectedTabName: MutableState<String?>,
    private val scope: CoroutineScope,
    private val requestedPlaceSlug: MutableState<String?>,
    private val placeReturnTabName: MutableState<String?>,
    private val placeOpenVersion: MutableState<Long>,
    private val placeOpenJob: MutableState<Job?>,
    private val subscribeState: MutableState<SubscribeScreenState?>,
    private val subscriptionError: MutableState<String?>,
    private val placeLoading: MutableState<Boolean>,
    private val placeError: MutableState<String?>,
    private val retryPreference: MutableState<(() -> Unit)?>,
    private val subscriptions: MutableState<List<SubscriptionItem>>,
    private val pendingPreferences: SnapshotStateMap<String, SubscribeScreenState>,
    private val startupSubscriptions: CompletableDeferred<Unit>,
    private val confirmedPlaceLogos: MutableMap<String, ConfirmedPlaceLogo>,
    private val publicBusinessClient: PublicBusinessClient,
    private val subscriptionsKnown: MutableState<Boolean>,
    private val subscriptionsMutex: Mutex,
    private val status: MutableState<AppStatus>,
    private val transientMessage: MutableState<String?>,
    private val isRefreshingSubscriptions: MutableState<Boolean>,
    private val preferenceEpoch: MutableState<Long>,
    private val membershipRevision: MutableState<Long>,
    private val subscriptionClient: SubscriptionClient,
    private val installationId: MutableState<String?>,
    private val subscriptionsError: MutableState<String?>,
    private val geoPushSyncCoordinator: GeoPushSyncCoordinator,
    private val preliminaryChoices: MutableState<Bundle?>,
) : (PublicBusinessSearchItem) -> Unit {
    // Only item.slug is read from the search item, so openPlace identifies the business by its
    // slug alone and ignores the item's other fields. The call passes state holders rather than
    // copies of their values, so it works with whatever those states contain when the tap happens.
    override fun invoke(item: PublicBusinessSearchItem) {
        // Arguments are named: many share a type (String? states, Long counters, Boolean flags),
        // so a swapped pair would still compile.
        openPlace(
            requestedPlaceSlug = requestedPlaceSlug,
            selectedTab = selectedTabName,
            placeReturnTabName = placeReturnTabName,
            scope = scope,
            placeOpenVersion = placeOpenVersion,
            placeOpenJob = placeOpenJob,
            startupSubscriptions = startupSubscriptions,
            subscriptionsKnown = subscriptionsKnown,
            subscriptionsMutex = subscriptionsMutex,
            confirmedPlaceLogos = confirmedPlaceLogos,
            subscriptions = subscriptions,
            publicBusinessClient = publicBusinessClient,
            subscribeState = subscribeState,
            subscriptionError = subscriptionError,
            placeLoading = placeLoading,
            placeError = placeError,
            retryPreference = retryPreference,
            pendingPreferences = pendingPreferences,
            preliminaryChoices = preliminaryChoices,
            status = status,
            transientMessage = transientMessage,
            subscriptionsError = subscriptionsError,
            isRefreshingSubscriptions = isRefreshingSubscriptions,
            preferenceEpoch = preferenceEpoch,
            membershipRevision = membershipRevision,
            subscriptionClient = subscriptionClient,
            installationId = installationId,
            geoPushSyncCoordinator = geoPushSyncCoordinator,
            businessSlug = item.slug,
        )
    }
}

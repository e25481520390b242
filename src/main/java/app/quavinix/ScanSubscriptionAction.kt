package app.quavinix

import android.content.Context
import android.os.Bundle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.quavinix.geopush.GeoPushSyncCoordinator
import app.quavinix.subscription.PlaceCatalogSearchState
import app.quavinix.subscription.PublicBusinessClient
import app.quavinix.subscription.PublicBusinessSearchItem
import app.quavinix.subscription.SubscribeScreenState
import app.quavinix.subscription.SubscriptionClient
import app.quavinix.subscription.SubscriptionItem

import com.google.mlkit.vision.codescanner.GmsBarcodeScanner

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Calling this only builds a lambda. No scan or load starts until the returned lambda runs, and
 * each run calls scanPlaceQr once. The lambda holds the state holders themselves, not
 * their values at build time, so each run sees whatever they contain then. Arguments go by
 * position, and many share a type: seven MutableState<Boolean>, four MutableState<Long>
 * (searchVersion, placeOpenVersion, preferenceEpoch, membershipRevision), two MutableState<Job?>,
 * and several MutableState<String?>. Reordering any of them still compiles, so this order must
 * stay in step with the parameter order of scanPlaceQr.
 */
private fun scanSubscriptionAction(
    context: Context,
    barcodeScanner: GmsBarcodeScanner,
    qrScanPending: MutableState<Boolean>,
    catalogState: PlaceCatalogSearchState,
    searchVersion: MutableState<Long>,
    searchJob: MutableState<Job?>,
    placeSearchActive: MutableState<Boolean>,
    subscriptionInput: MutableState<String>,
    qrActionVisible: MutableState<Boolean>,
    isSearchingBusinesses: MutableState<Boolean>,
    placeSearchResults: MutableState<List<PublicBusinessSearchItem>>,
    placeSearchNextCursor: MutableState<String?>,
    placeSearchNotice: MutableState<String?>,
    displayedTransientMessage: MutableState<String?>,
    transientMessage: MutableState<String?>,
    scope: CoroutineScope,
    requestedPlaceSlug: MutableState<String?>,
    placeReturnTabName: MutableState<String?>,
    placeOpenVersion: MutableState<Long>,
    placeOpenJob: MutableState<Job?>,
    subscribeState: MutableState<SubscribeScreenState?>,
    subscriptionError: MutableState<String?>,
    placeLoading: MutableState<Boolean>,
    placeError: MutableState<String?>,
    retryPreference: MutableState<(() -> Unit)?>,
    selectedTabName: MutableState<String?>,
    subscriptions: MutableState<List<SubscriptionItem>>,
    pendingPreferences: SnapshotStateMap<String, SubscribeScreenState>,
    startupSubscriptions: CompletableDeferred<Unit>,
    confirmedPlaceLogos: MutableMap<String, ConfirmedPlaceLogo>,
    publicBusinessClient: PublicBusinessClient,
    subscriptionsKnown: MutableState<Boolean>,
    subscriptionsMutex: Mutex,
    status: MutableState<AppStatus>,
    isRefreshingSubscriptions: MutableState<Boolean>,
    preferenceEpoch: MutableState<Long>,
    membershipRevision: MutableState<Long>,
    subscriptionClient: SubscriptionClient,
    installationId: MutableState<String?>,
    subscriptionsError: MutableState<String?>,
    geoPushSyncCoordinator: GeoPushSyncCoordinator,
    preliminaryChoices: MutableState<Bundle?>,
): () -> Unit = {
    scanPlaceQr(
        context, barcodeScanner, qrScanPending, catalogState, searchVersion, searchJob, placeSearchActive, subscriptionInput, qrActionVisible, isSearchingBusinesses, placeSearchResults, placeSearchNextCursor, placeSearchNotice, displayedTransientMessage, transientMessage, scope, requestedPlaceSlug, placeReturnTabName, placeOpenVersion, placeOpenJob, subscribeState, subscriptionError, placeLoading, placeError, retryPreference, selectedTabName, subscriptions, pendingPreferences, startupSubscriptions, confirmedPlaceLogos, publicBusinessClient, subscriptionsKnown, subscriptionsMutex, status, isRefreshingSubscriptions, preferenceEpoch, membershipRevision, subscriptionClient, installationId, subscriptionsError, geoPushSyncCoordinator, preliminaryChoices
    )
}

/*
 * Builds the main screen content from state holders that the caller owns, and picks one of two
 * screens on each recomposition. When subscribeState holds a place, it works out that place's
 * flags, history and labels, passes them with remembered callbacks to SubscribeRoute, and stops
 * there. When only requestedPlaceSlug is set, it draws nothing. Otherwise it feeds subscriptions,
 * history and place search state to SubscriptionsRoute. The callbacks capture the holders rather
 * than their values, so they read current values when invoked and write back into the holders the
 * routes draw from. Network work runs in the shared scope or in helpers that receive it.
 */
package app.quavinix

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.quavinix.geopush.GeoPushSyncCoordinator
import app.quavinix.notifications.NotificationHistoryItem
import app.quavinix.registration.InstallationRegistrationClient
import app.quavinix.reports.VisitorReportTarget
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Every argument is a holder or client shared with the caller, and this function keeps no state of
 * its own. A remembered lambda is rebuilt only when one of its listed keys changes. Every other
 * argument it captures keeps the instance from the composition that built it.
 */
@Composable
internal fun QuavinixAppContent(
    scope: CoroutineScope,
    subscriptionsMutex: Mutex,
    confirmedPlaceLogos: MutableMap<String, ConfirmedPlaceLogo>,
    subscriptions: MutableState<List<SubscriptionItem>>,
    subscriptionsKnown: MutableState<Boolean>,
    geoPushSyncCoordinator: GeoPushSyncCoordinator,
    requestedPlaceSlug: MutableState<String?>,
    placeReturnTabName: MutableState<String?>,
    selectedTabName: MutableState<String?>,
    startupSubscriptions: CompletableDeferred<Unit>,
    preliminaryChoices: MutableState<Bundle?>,
    openPlaceNameSearch: () -> Unit,
    isSearchingBusinesses: MutableState<Boolean>,
    placeSearchActive: MutableState<Boolean>,
    placeSearchNextCursor: MutableState<String?>,
    subscriptionInput: MutableState<String>,
    searchVersion: MutableState<Long>,
    searchJob: MutableState<Job?>,
    placeSearchResults: MutableState<List<PublicBusinessSearchItem>>,
    placeSearchNotice: MutableState<String?>,
    catalogState: PlaceCatalogSearchState,
    qrActionVisible: MutableState<Boolean>,
    reportTarget: MutableState<VisitorReportTarget?>,
    subscriptionsListState: LazyListState,
    context: Context,
    barcodeScanner: GmsBarcodeScanner,
    pendingPreferences: SnapshotStateMap<String, SubscribeScreenState>,
    subscriptionRequests: SnapshotStateMap<String, Boolean>,
    preferenceVersions: MutableMap<String, Long>,
    preferenceMutexes: MutableMap<String, Mutex>,
    registrationClient: InstallationRegistrationClient,
    subscribeState: MutableState<SubscribeScreenState?>,
    historyItems: MutableState<List<NotificationHistoryItem>>,
    status: MutableState<AppStatus>,
    subscriptionsError: MutableState<String?>,
    isRefreshingSubscriptions: MutableState<Boolean>,
    transientMessage: MutableState<String?>,
    preferenceEpoch: MutableState<Long>,
    membershipRevision: MutableState<Long>,
    subscriptionClient: SubscriptionClient,
    installationId: MutableState<String?>,
    placeOpenVersion: MutableState<Long>,
    placeOpenJob: MutableState<Job?>,
    subscriptionError: MutableState<String?>,
    placeLoading: MutableState<Boolean>,
    placeError: MutableState<String?>,
    retryPreference: MutableState<(() -> Unit)?>,
    publicBusinessClient: PublicBusinessClient,
    pendingUnsubscribeFromList: MutableState<Boolean>,
    unsubscribeDialogError: MutableState<String?>,
    pendingUnsubscribe: MutableState<SubscriptionItem?>,
    qrScanPending: MutableState<Boolean>,
    displayedTransientMessage: MutableState<String?>,
) {
    // The holder is read once, so the branch test and every value derived below use the same
    // place. Reading it during composition also makes this function recompose when a place is
    // opened or closed.
    val activeSubscribeState = subscribeState.value
    if (activeSubscribeState != null) {
        // The place counts as subscribed as soon as its slug appears in the current list, whatever
        // else the list item holds.
        val selectedSubscribed = subscriptions.value.any { subscription ->
            subscription.businessSlug == activeSubscribeState.businessSlug
        }
        val currentStatus = status.value
        // Only history entries whose businessSlug matches the open place reach the place screen.
        // An empty result just means no messages for that place.
        val selectedHistory = historyItems.value.filter { item ->
            item.businessSlug == activeSubscribeState.businessSlug
        }
        // A place is treated as having a pending preference change for as long as
        // pendingPreferences has an entry under its slug.
        val pendingSubscribe = pendingPreferences.containsKey(activeSubscribeState.businessSlug)
        // The place error is shown only while a retry action exists. An error message with no
        // retryPreference is hidden, so the screen never offers a retry button that has nothing to
        // run.
        val currentPlaceError = placeError.value.takeIf { retryPreference.value != null }
        val currentReturnTab = placeReturnTabName.value
        // Only the exact tab name "History" gives the messages label. Any other name, including
        // null when no return tab was recorded, falls back to the places label.
        val backLabel = when (currentReturnTab) {
            "History" -> "Назад к сообщениям"
            else -> "Назад к местам"
        }
        // This is true while a subscribe request for this slug is marked as running in
        // subscriptionRequests. The same map is what subscribeSelected checks before it starts a
        // request.
        val requestedPlaceFlag = subscriptionRequests.containsKey(activeSubscribeState.businessSlug)
        val subscribeErrorText = subscriptionError.value
        // The main subscription switch passes its choice in the first of the two trailing
        // arguments and null in the second. That is how updateSelectedSubscriptionPreference can
        // tell which switch the user moved.
        val changeSubscribed: (Boolean) -> Unit = remember(
            subscriptions,
            preliminaryChoices,
            preferenceVersions,
            scope,
            preferenceMutexes,
        ) {
            { wanted: Boolean ->
                updateSelectedSubscriptionPreference(
                    pendingPreferences,
                    subscriptionRequests,
                    preferenceVersions,
                    scope,
                    subscribeState,
                    subscriptions,
                    installationId,
                    preliminaryChoices,
                    preferenceEpoch,
                    retryPreference,
                    placeError,
                    preferenceMutexes,
                    subscriptionClient,
                    wanted,
                    null,
                )
            }
        }
        // This is the mirror of changeSubscribed: the choice goes in the last argument and null in
        // the one before it. Any change to the helper's parameter order has to keep the two
        // callbacks in step.
        val changeSecondaryPreference: (Boolean) -> Unit = remember(
            subscriptions,
            preliminaryChoices,
            preferenceVersions,
            scope,
            preferenceMutexes,
        ) {
            { wanted: Boolean ->
                updateSelectedSubscriptionPreference(
                    pendingPreferences,
                    subscriptionRequests,
                    preferenceVersions,
                    scope,
                    subscribeState,
                    subscriptions,
                    installationId,
                    preliminaryChoices,
                    preferenceEpoch,
                    retryPreference,
                    placeError,
                    preferenceMutexes,
                    subscriptionClient,
                    null,
                    wanted,
                )
            }
        }
        // This lambda starts a subscription for the place on screen. It does nothing if the place
        // is already subscribed or a request for it is already running, so repeated taps produce
        // at most one request per slug.
        val subscribeSelected: () -> Unit = remember(
            subscriptions,
            scope,
            registrationClient,
            preliminaryChoices,
            subscriptionsMutex,
            confirmedPlaceLogos,
            subscriptionsKnown,
            geoPushSyncCoordinator,
        ) {
            subscribe@{
                // The place is read again at tap time instead of using activeSubscribeState. If
                // the screen has been closed since this lambda was built, the tap does nothing.
                val selected = subscribeState.value ?: return@subscribe
                // The place is already in the list, so there is nothing to subscribe to and no
                // request is sent.
                if (subscriptions.value.any { it.businessSlug == selected.businessSlug }) {
                    return@subscribe
                }
                // The slug is marked before the coroutine is launched, so a second tap that
                // arrives before the launched work runs still sees the entry and is ignored.
                // Nothing in this function removes the entry.
                if (!subscriptionRequests.containsKey(selected.businessSlug)) {
                    subscriptionRequests[selected.businessSlug] = true
                    // An error from an earlier attempt is cleared at the start of the new one, so
                    // it does not stay on screen while the new request runs.
                    subscriptionError.value = null
                    // The request result only applies while the same place opening is still current.
                    val openVersion = placeOpenVersion.value
                    // The version is captured now and compared later. For example, if the tap
                    // happens at version 3 and placeOpenVersion has become 4 by the time the check
                    // runs, the check returns false.
                    val isSamePlaceOpen = { openVersion == placeOpenVersion.value }
                    // The request runs in the shared scope, not in a composition effect, so
                    // leaving the place screen does not cancel it. Only the isSamePlaceOpen check
                    // tells the result apart from a newer screen.
                    scope.launch {
                        subscribeFromPlace(
                            isCurrentOpening = isSamePlaceOpen,
                            state = selected,
                            subscriptionRequests = subscriptionRequests,
                            scope = scope,
                            status = status,
                            registrationClient = registrationClient,
                            installationId = installationId,
                            displayedTransientMessage = displayedTransientMessage,
                            transientMessage = transientMessage,
                            subscriptionClient = subscriptionClient,
                            membershipRevision = membershipRevision,
                            subscriptions = subscriptions,
                            preliminaryChoices = preliminaryChoices,
                            subscriptionError = subscriptionError,
                            subscriptionsMutex = subscriptionsMutex,
                            confirmedPlaceLogos = confirmedPlaceLogos,
                            isRefreshingSubscriptions = isRefreshingSubscriptions,
                            preferenceEpoch = preferenceEpoch,
                            subscriptionsKnown = subscriptionsKnown,
                            subscriptionsError = subscriptionsError,
                            geoPushSyncCoordinator = geoPushSyncCoordinator,
                        )
                    }
                }
            }
        }
        // The unsubscribe dialog is opened from the place card itself. The earlier error is
        // cleared so an old failure message does not appear in the new dialog.
        val removePromptSubscribeOnly: () -> Unit = remember {
            {
                val card = subscribeState.value
                if (card != null) {
                    // False marks the dialog as started from the place screen. requestUnsubscribe
                    // sets true for the list, so whatever handles the dialog can tell the two
                    // apart.
                    pendingUnsubscribeFromList.value = false
                    unsubscribeDialogError.value = null
                    pendingUnsubscribe.value = card.toSubscriptionItem()
                }
            }
        }
        // A report of a single message uses the history item itself as the target.
        val reportSubscribeMessage: (NotificationHistoryItem) -> Unit = remember(reportTarget) {
            { item: NotificationHistoryItem ->
                reportTarget.value = VisitorReportTarget.message(item)
            }
        }
        // activeSubscribeState is a key here because this lambda captures its name and slug as
        // values. Without the key, a report after switching places would name the previous place.
        val reportSubscribeSender: () -> Unit = remember(reportTarget, activeSubscribeState) {
            {
                reportTarget.value = VisitorReportTarget.sender(
                    businessName = activeSubscribeState.businessName,
                    businessSlug = activeSubscribeState.businessSlug,
                )
            }
        }
        // The retry action is read at tap time, so the lambda needs no keys. If no retry is
        // stored, the tap does nothing.
        val retrySubscribe: () -> Unit = remember {
            {
                retryPreference.value?.invoke()
            }
        }
        // Going back delegates to openPlaceReturn, which gets the same open-version and job
        // holders that openPlace uses. That lets it act on the place opening that is current.
        val backFromSubscribe: () -> Unit = remember(placeReturnTabName, requestedPlaceSlug, selectedTabName) {
            {
                openPlaceReturn(
                    requestedPlaceSlug = requestedPlaceSlug,
                    selectedTab = selectedTabName,
                    placeReturnTabName = placeReturnTabName,
                    placeOpenVersion = placeOpenVersion,
                    placeOpenJob = placeOpenJob,
                    subscribeState = subscribeState,
                    subscriptionError = subscriptionError,
                    placeLoading = placeLoading,
                    placeError = placeError,
                    retryPreference = retryPreference,
                )
            }
        }
        // The arguments are positional. Their order must match SubscribeRoute's parameter order,
        // and swapping two of the same type, such as the two Boolean flags or the two String
        // texts, would still compile.
        SubscribeRoute(
            activeSubscribeState,
            selectedSubscribed,
            currentStatus,
            selectedHistory,
            changeSubscribed,
            changeSecondaryPreference,
            subscribeSelected,
            removePromptSubscribeOnly,
            reportSubscribeMessage,
            reportSubscribeSender,
            pendingSubscribe,
            currentPlaceError,
            retrySubscribe,
            backFromSubscribe,
            backLabel,
            requestedPlaceFlag,
            subscribeErrorText,
        )
        // Returning here keeps the subscriptions screen from being composed under the place screen
        // in the same pass.
        return
    }
    val activePlaceSlug = requestedPlaceSlug.value
    // A place slug has been requested but its screen state is not built yet. In that case this
    // function draws nothing, neither the place nor the list.
    if (activePlaceSlug != null) {
        return
    }
    // These reads happen during composition, so a change to any of these holders recomposes this
    // function, and the route receives plain values instead of holders.
    val subscriptionsSnapshot = subscriptions.value
    val historySnapshot = historyItems.value
    val currentStatus = status.value
    // The list error is passed on only when no place slug is requested.
    val currentSubscriptionsError = subscriptionsError.value.takeIf { requestedPlaceSlug.value == null }
    val currentSubscriptionsKnown = subscriptionsKnown.value
    val currentRefreshingSubscriptions = isRefreshingSubscriptions.value
    val searchActiveForSubscriptions = placeSearchActive.value
    val subscriptionInputValue = subscriptionInput.value
    val placeSearchResultsSnapshot = placeSearchResults.value
    val currentIsSearchingBusinesses = isSearchingBusinesses.value
    val currentSearchNotice = placeSearchNotice.value
    val nextCursorValue = placeSearchNextCursor.value
    // The QR button needs the scroll flag to be true and the search to be inactive. For example,
    // visible true with search active gives false, so the button is hidden while searching.
    val showQrAction = qrActionVisible.value && !placeSearchActive.value
    // The refresh action launches syncSubscriptions itself in the shared scope. The reload action
    // below instead hands the scope to reloadSubscriptions.
    val refreshSubscriptionsAction: () -> Unit = remember(
        scope,
        subscriptionsMutex,
        confirmedPlaceLogos,
        subscriptions,
        subscriptionsKnown,
        geoPushSyncCoordinator,
    ) {
        {
            scope.launch {
                syncSubscriptions(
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
                )
            }
        }
    }
    // Unlike refreshSubscriptionsAction, this passes the scope to reloadSubscriptions rather than
    // launching a coroutine here. Any launch has to happen inside that helper.
    val reloadSubscriptionsAction: () -> Unit = remember(
        scope,
        subscriptionsMutex,
        confirmedPlaceLogos,
        subscriptions,
        subscriptionsKnown,
        geoPushSyncCoordinator,
    ) {
        {
            reloadSubscriptions(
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
    // This opens a place from the subscription list. openSearchResultPlace below makes the same
    // openPlace call with a slug from search, so a change to one call usually belongs in the
    // other.
    val openSubscribedPlace: (SubscriptionItem) -> Unit = remember(
        requestedPlaceSlug,
        placeReturnTabName,
        selectedTabName,
        subscriptions,
        scope,
        startupSubscriptions,
        subscriptionsKnown,
        subscriptionsMutex,
        confirmedPlaceLogos,
        geoPushSyncCoordinator,
        preliminaryChoices,
    ) {
        { subscription: SubscriptionItem ->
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
                businessSlug = subscription.businessSlug,
            )
        }
    }
    // This starts a fresh catalog listing. It is ignored while a search is running, so two
    // first-page requests never overlap.
    val openPlaceCatalog: () -> Unit = remember(
        isSearchingBusinesses,
        placeSearchActive,
        placeSearchNextCursor,
    ) {
        {
            if (!isSearchingBusinesses.value) {
                placeSearchActive.value = true
                // The cursor and the cached catalog are reset before the request, so the first
                // page starts from no cursor instead of continuing an older listing.
                placeSearchNextCursor.value = null
                catalogState.clear()
                requestCatalogPage(
                    subscriptionInput = subscriptionInput,
                    searchVersion = searchVersion,
                    searchJob = searchJob,
                    results = placeSearchResults,
                    nextCursor = placeSearchNextCursor,
                    notice = placeSearchNotice,
                    isSearching = isSearchingBusinesses,
                    catalogState = catalogState,
                    afterValue = null,
                    publicBusinessClient = publicBusinessClient,
                )
            }
        }
    }
    // Only a change in the trimmed text counts as a new query. For example, going from "cafe" to
    // "cafe " keeps the results and the running search, while going from "cafe" to "bar" cancels
    // and clears them.
    val updatePlaceQuery: (String) -> Unit = remember(
        subscriptionInput,
        searchVersion,
        searchJob,
        placeSearchResults,
        placeSearchNextCursor,
        placeSearchNotice,
    ) {
        { next: String ->
            if (next.trim() != subscriptionInput.value.trim()) {
                // searchVersion is the counter handed to requestCatalogPage. Raising it while
                // cancelling the current job marks everything started before this edit as
                // belonging to the old query.
                searchVersion.value += 1
                searchJob.value?.cancel()
                // Results, cursor and notice from the old query are cleared together, so a page
                // from the old text is never combined with the new one.
                placeSearchResults.value = emptyList()
                placeSearchNextCursor.value = null
                placeSearchNotice.value = null
            }
            // The typed text is stored even when it differs only in whitespace, so the field
            // always shows exactly what the user entered.
            subscriptionInput.value = next
        }
    }
    // This closes the name search and returns the list to its default look, including bringing
    // back the QR button.
    val clearPlaceNameSearch: () -> Unit = remember(
        catalogState,
        searchVersion,
        searchJob,
        placeSearchActive,
        subscriptionInput,
        qrActionVisible,
        isSearchingBusinesses,
        placeSearchResults,
        placeSearchNextCursor,
        placeSearchNotice,
    ) {
        {
            catalogState.clear()
            // The version is raised and the job cancelled before anything else is reset, so a page
            // that arrives during the reset belongs to a superseded search.
            searchVersion.value += 1
            searchJob.value?.cancel()
            // The job reference is dropped after cancelling, so a later cancel from
            // updatePlaceQuery does not act on a job that is already finished.
            searchJob.value = null
            placeSearchActive.value = false
            subscriptionInput.value = ""
            qrActionVisible.value = true
            // The searching flag is cleared here directly. openPlaceCatalog and loadMorePlaces
            // both refuse to start while it is true, so leaving it set would block them.
            isSearchingBusinesses.value = false
            placeSearchResults.value = emptyList()
            placeSearchNextCursor.value = null
            placeSearchNotice.value = null
        }
    }
    // This asks for the next catalog page. The cursor is read when the action runs, so the page
    // requested is the one after the last page received.
    val loadMorePlaces: () -> Unit = remember(
        isSearchingBusinesses,
        subscriptionInput,
        searchJob,
        placeSearchResults,
        placeSearchNextCursor,
        placeSearchNotice,
        searchVersion,
        catalogState,
    ) {
        {
            // The same guard as openPlaceCatalog: no second page request while one is running, so
            // the same cursor is not requested twice.
            if (!isSearchingBusinesses.value) {
                requestCatalogPage(
                    subscriptionInput = subscriptionInput,
                    searchVersion = searchVersion,
                    searchJob = searchJob,
                    results = placeSearchResults,
                    nextCursor = placeSearchNextCursor,
                    notice = placeSearchNotice,
                    isSearching = isSearchingBusinesses,
                    catalogState = catalogState,
                    afterValue = placeSearchNextCursor.value,
                    publicBusinessClient = publicBusinessClient,
                )
            }
        }
    }
    // This opens a place chosen from search results. It is the same openPlace call as
    // openSubscribedPlace, with the slug taken from the search item.
    val openSearchResultPlace: (PublicBusinessSearchItem) -> Unit = remember(
        selectedTabName,
        requestedPlaceSlug,
        placeReturnTabName,
        subscriptions,
        scope,
        startupSubscriptions,
        subscriptionsKnown,
        subscriptionsMutex,
        confirmedPlaceLogos,
        geoPushSyncCoordinator,
        preliminaryChoices,
    ) {
        { result: PublicBusinessSearchItem ->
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
                businessSlug = result.slug,
            )
        }
    }
    // A report from the list targets the sender, built from the subscription's name and slug when
    // the user taps report.
    val reportSubscription: (SubscriptionItem) -> Unit = remember(reportTarget) {
        { subscription: SubscriptionItem ->
            reportTarget.value = VisitorReportTarget.sender(
                businessName = subscription.businessName,
                businessSlug = subscription.businessSlug,
            )
        }
    }
    // True marks the dialog as started from the list. removePromptSubscribeOnly sets false for the
    // place screen, and both clear the earlier dialog error.
    val requestUnsubscribe: (SubscriptionItem) -> Unit = remember {
        { subscription: SubscriptionItem ->
            pendingUnsubscribeFromList.value = true
            unsubscribeDialogError.value = null
            pendingUnsubscribe.value = subscription
        }
    }
    // A list item counts as busy while a subscribe request is running or a preference change is
    // pending for its slug. Both maps are read when the item asks.
    val subscriptionRequestedOrSaved: (SubscriptionItem) -> Boolean = remember {
        { subscription: SubscriptionItem ->
            subscription.businessSlug in subscriptionRequests ||
                subscription.businessSlug in pendingPreferences
        }
    }
    // The list reports whether the QR button should show, and showQrAction still hides it during a
    // search whatever this flag says.
    val onBusinessListScrolled: (Boolean) -> Unit = remember(qrActionVisible) {
        { visible: Boolean ->
            qrActionVisible.value = visible
        }
    }
    // Scanning needs both the search reset state and everything openPlace uses, because
    // scanPlaceQr receives all of it. That is why this lambda has the longest key list.
    val scanQr: () -> Unit = remember(
        searchVersion,
        searchJob,
        placeSearchActive,
        catalogState,
        subscriptionInput,
        qrActionVisible,
        isSearchingBusinesses,
        placeSearchResults,
        placeSearchNextCursor,
        placeSearchNotice,
        requestedPlaceSlug,
        placeReturnTabName,
        selectedTabName,
        subscriptions,
        scope,
        startupSubscriptions,
        subscriptionsKnown,
        subscriptionsMutex,
        confirmedPlaceLogos,
        geoPushSyncCoordinator,
        preliminaryChoices,
        context,
        barcodeScanner,
    ) {
        {
            scanPlaceQr(
                context = context,
                barcodeScanner = barcodeScanner,
                qrScanPending = qrScanPending,
                catalogState = catalogState,
                searchVersion = searchVersion,
                searchJob = searchJob,
                placeSearchActive = placeSearchActive,
                subscriptionInput = subscriptionInput,
                qrActionVisible = qrActionVisible,
                isSearchingBusinesses = isSearchingBusinesses,
                placeSearchResults = placeSearchResults,
                placeSearchNextCursor = placeSearchNextCursor,
                placeSearchNotice = placeSearchNotice,
                displayedTransientMessage = displayedTransientMessage,
                transientMessage = transientMessage,
                scope = scope,
                requestedPlaceSlug = requestedPlaceSlug,
                placeReturnTabName = placeReturnTabName,
                placeOpenVersion = placeOpenVersion,
                placeOpenJob = placeOpenJob,
                subscribeState = subscribeState,
                subscriptionError = subscriptionError,
                placeLoading = placeLoading,
                placeError = placeError,
                retryPreference = retryPreference,
                selectedTab = selectedTabName,
                subscriptions = subscriptions,
                pendingPreferences = pendingPreferences,
                startupSubscriptions = startupSubscriptions,
                confirmedPlaceLogos = confirmedPlaceLogos,
                publicBusinessClient = publicBusinessClient,
                subscriptionsKnown = subscriptionsKnown,
                subscriptionsMutex = subscriptionsMutex,
                status = status,
                isRefreshingSubscriptions = isRefreshingSubscriptions,
                preferenceEpoch = preferenceEpoch,
                membershipRevision = membershipRevision,
                subscriptionClient = subscriptionClient,
                installationId = installationId,
                subscriptionsError = subscriptionsError,
                geoPushSyncCoordinator = geoPushSyncCoordinator,
                preliminaryChoices = preliminaryChoices,
            )
        }
    }
    // The arguments are positional and must follow SubscriptionsRoute's parameter order. Several
    // neighbours share a type, such as the String? values and the () -> Unit actions, so a swap
    // would still compile.
    SubscriptionsRoute(
        subscriptionsSnapshot,
        historySnapshot,
        currentStatus,
        currentSubscriptionsError,
        refreshSubscriptionsAction,
        currentSubscriptionsKnown,
        currentRefreshingSubscriptions,
        reloadSubscriptionsAction,
        openSubscribedPlace,
        openPlaceNameSearch,
        searchActiveForSubscriptions,
        subscriptionInputValue,
        placeSearchResultsSnapshot,
        currentIsSearchingBusinesses,
        currentSearchNotice,
        nextCursorValue,
        openPlaceCatalog,
        updatePlaceQuery,
        clearPlaceNameSearch,
        loadMorePlaces,
        openSearchResultPlace,
        reportSubscription,
        requestUnsubscribe,
        subscriptionRequestedOrSaved,
        subscriptionsListState,
        showQrAction,
        onBusinessListScrolled,
        scanQr,
    )
}

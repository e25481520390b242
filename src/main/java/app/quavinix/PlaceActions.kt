package app.quavinix

import android.content.Context
import android.os.Bundle
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.viewModelScope
import app.quavinix.geopush.GeoPushSyncCoordinator
import app.quavinix.registration.InstallationRegistrationClient
import app.quavinix.registration.RegistrationResult
import app.quavinix.subscription.PlaceCatalogSearchState
import app.quavinix.subscription.PublicBusinessCatalogResult
import app.quavinix.subscription.PublicBusinessClient
import app.quavinix.subscription.PublicBusinessResult
import app.quavinix.subscription.PublicBusinessSearchItem
import app.quavinix.subscription.SubscribeScreenState
import app.quavinix.subscription.SubscriptionClient
import app.quavinix.subscription.SubscriptionItem
import app.quavinix.subscription.SubscriptionLinkParser
import app.quavinix.subscription.SubscriptionResult
import app.quavinix.subscription.SubscriptionsListResult
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private const val MINIMUM_SPINNER_MILLIS = 600L

/**
 * Fetches the installation's subscriptions under subscriptionsMutex. A result that arrives after a
 * subscribe, unsubscribe or preference change (membershipRevision, preferenceEpoch) is dropped as
 * stale. A loaded list also records each place's logo with the revision it came with and starts a
 * geo-push sync, since the zones follow the subscriptions.
 */
internal suspend fun loadSubscriptions(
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
    preserveMessagesWhenUnchanged: Boolean = true,
    reportFailure: Boolean = true,
    isCurrentLoad: () -> Boolean = { true },
) {
    val id = installationId.value ?: return
    subscriptionsMutex.withLock {
        val revision = membershipRevision.value
        val epoch = preferenceEpoch.value
        val result = withContext(Dispatchers.IO) { subscriptionClient.listSubscriptions(id) }
        if (revision != membershipRevision.value || epoch != preferenceEpoch.value) return
        when (result) {
            is SubscriptionsListResult.Loaded -> {
                if (!preserveMessagesWhenUnchanged || result.items != subscriptions.value) {
                    subscriptions.value = result.items
                }
                result.items.forEach { item ->
                    confirmedPlaceLogos[item.businessSlug] = ConfirmedPlaceLogo(revision, item.businessLogo)
                }
                subscriptionsKnown.value = true
                subscriptionsError.value = null
                scope.launch(Dispatchers.IO) { runCatching { geoPushSyncCoordinator.sync() } }
            }
            is SubscriptionsListResult.Failed -> if (reportFailure && isCurrentLoad()) {
                subscriptionsError.value = "Не получилось загрузить подписки. Попробуйте ещё раз."
            }
        }
        if (isCurrentLoad()) status.value = AppStatus.Ready
    }
}

/** Pull-to-refresh: the list reloads while the refresh indicator shows. */
internal suspend fun syncSubscriptions(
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
    isRefreshingSubscriptions.value = true
    try {
        loadSubscriptions(
            subscriptionsMutex, confirmedPlaceLogos, scope, status, transientMessage, isRefreshingSubscriptions,
            preferenceEpoch, membershipRevision, subscriptionClient, installationId, subscriptions, subscriptionsKnown,
            subscriptionsError, geoPushSyncCoordinator,
        )
    } finally {
        isRefreshingSubscriptions.value = false
    }
}

/** Retry of a failed list: shows loading, then loads again. */
internal fun reloadSubscriptions(
    scope: CoroutineScope,
    isRefreshingSubscriptions: MutableState<Boolean>,
    subscriptionsMutex: Mutex,
    confirmedPlaceLogos: MutableMap<String, ConfirmedPlaceLogo>,
    status: MutableState<AppStatus>,
    transientMessage: MutableState<String?>,
    preferenceEpoch: MutableState<Long>,
    membershipRevision: MutableState<Long>,
    subscriptionClient: SubscriptionClient,
    installationId: MutableState<String?>,
    subscriptions: MutableState<List<SubscriptionItem>>,
    subscriptionsKnown: MutableState<Boolean>,
    subscriptionsError: MutableState<String?>,
    geoPushSyncCoordinator: GeoPushSyncCoordinator,
) {
    status.value = AppStatus.Loading
    subscriptionsError.value = null
    scope.launch {
        loadSubscriptions(
            subscriptionsMutex, confirmedPlaceLogos, scope, status, transientMessage, isRefreshingSubscriptions,
            preferenceEpoch, membershipRevision, subscriptionClient, installationId, subscriptions, subscriptionsKnown,
            subscriptionsError, geoPushSyncCoordinator,
        )
    }
}

/** Reloads the list in the background; failures are only reported while isCurrentOpening holds. */
internal fun refreshSubscriptions(
    scope: CoroutineScope,
    isRefreshingSubscriptions: MutableState<Boolean>,
    subscriptionsMutex: Mutex,
    confirmedPlaceLogos: MutableMap<String, ConfirmedPlaceLogo>,
    status: MutableState<AppStatus>,
    transientMessage: MutableState<String?>,
    preferenceEpoch: MutableState<Long>,
    membershipRevision: MutableState<Long>,
    subscriptionClient: SubscriptionClient,
    installationId: MutableState<String?>,
    subscriptions: MutableState<List<SubscriptionItem>>,
    subscriptionsKnown: MutableState<Boolean>,
    subscriptionsError: MutableState<String?>,
    geoPushSyncCoordinator: GeoPushSyncCoordinator,
    isCurrentOpening: () -> Boolean = { true },
) {
    scope.launch {
        loadSubscriptions(
            subscriptionsMutex, confirmedPlaceLogos, scope, status, transientMessage, isRefreshingSubscriptions,
            preferenceEpoch, membershipRevision, subscriptionClient, installationId, subscriptions, subscriptionsKnown,
            subscriptionsError, geoPushSyncCoordinator, isCurrentLoad = isCurrentOpening,
        )
    }
}

/** "Повторить" on the list error: the spinner shows at least MINIMUM_SPINNER_MILLIS. */
internal suspend fun refreshSubscriptionsWithMinimumSpinner(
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
    val startedAt = System.currentTimeMillis()
    isRefreshingSubscriptions.value = true
    try {
        loadSubscriptions(
            subscriptionsMutex, confirmedPlaceLogos, scope, status, transientMessage, isRefreshingSubscriptions,
            preferenceEpoch, membershipRevision, subscriptionClient, installationId, subscriptions, subscriptionsKnown,
            subscriptionsError, geoPushSyncCoordinator,
        )
        delay((MINIMUM_SPINNER_MILLIS - (System.currentTimeMillis() - startedAt)).coerceAtLeast(0L))
    } finally {
        isRefreshingSubscriptions.value = false
    }
}

/**
 * Registers the installation with the device token; gives the registered id, or null after a
 * failure (shown as a transient message when showFailure and the opening is still current).
 */
internal suspend fun refreshInstallationRegistration(
    registrationClient: InstallationRegistrationClient,
    installationId: MutableState<String?>,
    displayedTransientMessage: MutableState<String?>,
    transientMessage: MutableState<String?>,
    showFailure: Boolean,
    isCurrentOpening: () -> Boolean,
): String? {
    val id = installationId.value ?: return null
    return when (val result = withContext(Dispatchers.IO) { registrationClient.register(id) }) {
        is RegistrationResult.Registered -> result.installationId
        is RegistrationResult.Failed -> {
            if (showFailure && isCurrentOpening()) {
                showTransientMessage(displayedTransientMessage, transientMessage, result.reason)
            }
            null
        }
    }
}

/**
 * Opens a place: records the tab to return to, shows the place tab, loads the place's public
 * profile (after the first subscription list, so "subscribed" is known) and fills subscribeState.
 * A later opening (placeOpenVersion) makes an earlier one's result void.
 */
internal fun openPlace(
    requestedPlaceSlug: MutableState<String?>,
    selectedTab: MutableState<String?>,
    placeReturnTabName: MutableState<String?>,
    scope: CoroutineScope,
    placeOpenVersion: MutableState<Long>,
    placeOpenJob: MutableState<Job?>,
    startupSubscriptions: CompletableDeferred<Unit>,
    subscriptionsKnown: MutableState<Boolean>,
    subscriptionsMutex: Mutex,
    confirmedPlaceLogos: MutableMap<String, ConfirmedPlaceLogo>,
    subscriptions: MutableState<List<SubscriptionItem>>,
    publicBusinessClient: PublicBusinessClient,
    subscribeState: MutableState<SubscribeScreenState?>,
    subscriptionError: MutableState<String?>,
    placeLoading: MutableState<Boolean>,
    placeError: MutableState<String?>,
    retryPreference: MutableState<(() -> Unit)?>,
    pendingPreferences: SnapshotStateMap<String, SubscribeScreenState>,
    preliminaryChoices: MutableState<Bundle?>,
    status: MutableState<AppStatus>,
    transientMessage: MutableState<String?>,
    subscriptionsError: MutableState<String?>,
    isRefreshingSubscriptions: MutableState<Boolean>,
    preferenceEpoch: MutableState<Long>,
    membershipRevision: MutableState<Long>,
    subscriptionClient: SubscriptionClient,
    installationId: MutableState<String?>,
    geoPushSyncCoordinator: GeoPushSyncCoordinator,
    businessSlug: String,
) {
    val slug = businessSlug.trim()
    if (requestedPlaceSlug.value == null && subscribeState.value == null) {
        placeReturnTabName.value = selectedTab.value ?: MainTab.Subscriptions.name
    }
    selectedTab.value = MainTab.Subscriptions.name
    placeOpenJob.value?.cancel()
    placeOpenVersion.value += 1
    val openVersion = placeOpenVersion.value
    val isCurrentOpening = { openVersion == placeOpenVersion.value }
    requestedPlaceSlug.value = slug
    subscribeState.value = null
    subscriptionError.value = null
    placeError.value = null
    retryPreference.value = null
    placeLoading.value = true
    placeOpenJob.value = scope.launch {
        startupSubscriptions.await()
        val result = withContext(Dispatchers.IO) { loadPublicBusiness(publicBusinessClient, slug) }
        if (!isCurrentOpening()) return@launch
        placeLoading.value = false
        when (result) {
            is PublicBusinessResult.Loaded -> {
                val subscribed = subscriptions.value.firstOrNull { it.businessSlug == result.slug }
                subscribeState.value = SubscribeScreenState(
                    businessName = result.name,
                    businessSlug = result.slug,
                    businessDescription = result.description,
                    businessAddress = result.address,
                    businessMenuUrl = result.menuUrl,
                    serviceEnabled = subscribed?.serviceEnabled ?: true,
                    promoEnabled = subscribed?.promoEnabled ?: false,
                    businessLogo = result.logo ?: confirmedPlaceLogos[result.slug]?.logo,
                    businessCover = result.cover,
                    stories = result.stories,
                )
            }
            is PublicBusinessResult.NotFound -> placeError.value =
                if (result.unavailable) "Место «$slug» не найдено или недоступно." else result.message
        }
    }
}

/** Leaves the place screen and forgets the opening, so a late result is void. */
internal fun closePlace(
    placeOpenVersion: MutableState<Long>,
    placeOpenJob: MutableState<Job?>,
    requestedPlaceSlug: MutableState<String?>,
    subscribeState: MutableState<SubscribeScreenState?>,
    subscriptionError: MutableState<String?>,
    placeLoading: MutableState<Boolean>,
    placeError: MutableState<String?>,
    retryPreference: MutableState<(() -> Unit)?>,
) {
    placeOpenVersion.value += 1
    placeOpenJob.value?.cancel()
    placeOpenJob.value = null
    requestedPlaceSlug.value = null
    subscribeState.value = null
    subscriptionError.value = null
    placeLoading.value = false
    placeError.value = null
    retryPreference.value = null
}

/** Back from a place: closes it and shows the tab it was opened from. */
internal fun openPlaceReturn(
    requestedPlaceSlug: MutableState<String?>,
    selectedTab: MutableState<String?>,
    placeReturnTabName: MutableState<String?>,
    placeOpenVersion: MutableState<Long>,
    placeOpenJob: MutableState<Job?>,
    subscribeState: MutableState<SubscribeScreenState?>,
    subscriptionError: MutableState<String?>,
    placeLoading: MutableState<Boolean>,
    placeError: MutableState<String?>,
    retryPreference: MutableState<(() -> Unit)?>,
) {
    closePlace(
        placeOpenVersion = placeOpenVersion,
        placeOpenJob = placeOpenJob,
        requestedPlaceSlug = requestedPlaceSlug,
        subscribeState = subscribeState,
        subscriptionError = subscriptionError,
        placeLoading = placeLoading,
        placeError = placeError,
        retryPreference = retryPreference,
    )
    selectedTab.value = placeReturnTabName.value ?: MainTab.Subscriptions.name
    placeReturnTabName.value = null
}

/**
 * Saves a moved switch of the open place: the new state shows at once (pendingPreferences), the
 * saves of one place run one after another (its mutex), and only the newest save of a place
 * (preferenceVersions) updates the list or, on failure, offers "Повторить" (retryPreference).
 */
internal fun updateSelectedSubscriptionPreference(
    pendingPreferences: SnapshotStateMap<String, SubscribeScreenState>,
    subscriptionRequests: SnapshotStateMap<String, Boolean>,
    preferenceVersions: MutableMap<String, Long>,
    scope: CoroutineScope,
    subscribeState: MutableState<SubscribeScreenState?>,
    subscriptions: MutableState<List<SubscriptionItem>>,
    installationId: MutableState<String?>,
    preliminaryChoices: MutableState<Bundle?>,
    preferenceEpoch: MutableState<Long>,
    retryPreference: MutableState<(() -> Unit)?>,
    placeError: MutableState<String?>,
    preferenceMutexes: MutableMap<String, Mutex>,
    subscriptionClient: SubscriptionClient,
    serviceEnabled: Boolean?,
    promoEnabled: Boolean?,
) {
    val current = subscribeState.value ?: return
    val slug = current.businessSlug
    val id = installationId.value ?: return
    if (slug in subscriptionRequests) return
    val updated = current.copy(
        serviceEnabled = serviceEnabled ?: current.serviceEnabled,
        promoEnabled = promoEnabled ?: current.promoEnabled,
    )
    subscribeState.value = updated
    pendingPreferences[slug] = updated
    preferenceEpoch.value += 1
    val version = (preferenceVersions[slug] ?: 0L) + 1
    preferenceVersions[slug] = version
    retryPreference.value = null
    placeError.value = null
    val mutex = preferenceMutexes.getOrPut(slug) { Mutex() }
    scope.launch {
        val result = mutex.withLock {
            withContext(Dispatchers.IO) {
                updateSubscriptionPreferences(subscriptionClient, slug, updated, mutableStateOf(id))
            }
        }
        if (preferenceVersions[slug] != version) return@launch
        pendingPreferences.remove(slug)
        if (result is SubscriptionResult.Failed) {
            placeError.value = "Не получилось сохранить настройки уведомлений."
            retryPreference.value = {
                updateSelectedSubscriptionPreference(
                    pendingPreferences, subscriptionRequests, preferenceVersions, scope, subscribeState,
                    subscriptions, installationId, preliminaryChoices, preferenceEpoch, retryPreference, placeError,
                    preferenceMutexes, subscriptionClient, updated.serviceEnabled, updated.promoEnabled,
                )
            }
        } else {
            preliminaryChoices.value = null
            subscriptions.value = subscriptions.value.map { item ->
                if (item.businessSlug == slug) {
                    item.copy(serviceEnabled = updated.serviceEnabled, promoEnabled = updated.promoEnabled)
                } else {
                    item
                }
            }
        }
    }
}

/**
 * Requests one catalogue page for the current query (the first one when afterValue is null) in
 * the catalogue's scope. A typed change (searchVersion) makes a late page void.
 */
internal fun requestCatalogPage(
    subscriptionInput: MutableState<String>,
    searchVersion: MutableState<Long>,
    searchJob: MutableState<Job?>,
    results: MutableState<List<PublicBusinessSearchItem>>,
    nextCursor: MutableState<String?>,
    notice: MutableState<String?>,
    isSearching: MutableState<Boolean>,
    catalogState: PlaceCatalogSearchState,
    afterValue: String?,
    publicBusinessClient: PublicBusinessClient,
) {
    val version = searchVersion.value
    val query = subscriptionInput.value.trim()
    isSearching.value = true
    notice.value = null
    searchJob.value = catalogState.viewModelScope.launch {
        try {
            val page = withContext(Dispatchers.IO) { requestCatalogPage(publicBusinessClient, query, afterValue) }
            if (version != searchVersion.value) return@launch
            when (page) {
                is PublicBusinessCatalogResult.Loaded -> {
                    results.value = if (afterValue == null) page.items else results.value + page.items
                    nextCursor.value = page.nextCursor
                    if (results.value.isEmpty()) notice.value = "Ничего не найдено."
                    catalogState.queriedQuery = query
                }
                is PublicBusinessCatalogResult.Failed -> notice.value = page.message
            }
        } finally {
            // A page cancelled by a new query leaves searching off, so the next query can start.
            if (version == searchVersion.value || !isActive) isSearching.value = false
        }
    }
}

internal fun loadNextCatalogPage(
    isSearchingBusinesses: MutableState<Boolean>,
    placeSearchActive: MutableState<Boolean>,
    placeSearchNextCursor: MutableState<String?>,
    catalogState: PlaceCatalogSearchState,
    subscriptionInput: MutableState<String>,
    searchJob: MutableState<Job?>,
    placeSearchResults: MutableState<List<PublicBusinessSearchItem>>,
    placeSearchNotice: MutableState<String?>,
    searchVersion: MutableState<Long>,
    publicBusinessClient: PublicBusinessClient,
) {
    if (isSearchingBusinesses.value || !placeSearchActive.value) return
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

internal fun closePlaceSearch(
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
) {
    // The search states passed in are catalogState's own, which clear() resets.
    catalogState.clear()
    placeSearchActive.value = false
    subscriptionInput.value = ""
    qrActionVisible.value = true
}

/**
 * The QR action: closes the search, starts the code scanner and opens the place that a scanned
 * link names; a cancel, a failure or a code that names no place shows a message.
 */
internal fun scanPlaceQr(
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
    selectedTab: MutableState<String?>,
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
) {
    if (qrScanPending.value) return
    closePlaceSearch(
        catalogState, searchVersion, searchJob, placeSearchActive, subscriptionInput, qrActionVisible,
        isSearchingBusinesses, placeSearchResults, placeSearchNextCursor, placeSearchNotice,
    )
    qrScanPending.value = true
    barcodeScanner.startScan()
        .addOnSuccessListener { barcode: Barcode ->
            qrScanPending.value = false
            val slug = barcode.rawValue?.let(SubscriptionLinkParser::parseAppLink)
            if (slug == null) {
                showTransientMessage(displayedTransientMessage, transientMessage, "В QR-коде нет ссылки на место.")
            } else {
                openPlace(
                    requestedPlaceSlug, selectedTab, placeReturnTabName, scope, placeOpenVersion, placeOpenJob,
                    startupSubscriptions, subscriptionsKnown, subscriptionsMutex, confirmedPlaceLogos, subscriptions,
                    publicBusinessClient, subscribeState, subscriptionError, placeLoading, placeError, retryPreference,
                    pendingPreferences, preliminaryChoices, status, transientMessage, subscriptionsError,
                    isRefreshingSubscriptions, preferenceEpoch, membershipRevision, subscriptionClient, installationId,
                    geoPushSyncCoordinator, slug,
                )
            }
        }
        .addOnCanceledListener {
            qrScanPending.value = false
            showTransientMessage(displayedTransientMessage, transientMessage, "Сканирование отменено.")
        }
        .addOnFailureListener {
            qrScanPending.value = false
            showTransientMessage(displayedTransientMessage, transientMessage, "Не получилось отсканировать QR-код.")
        }
}

/** Shows a short message in the banner at the top. */
internal fun showTransientMessage(
    displayedTransientMessage: MutableState<String?>,
    transientMessage: MutableState<String?>,
    text: String,
) {
    transientMessage.value = text
    displayedTransientMessage.value = text
}

/*
 * Draws the body of the main screen from one bundle of shared state holders, clients and
 * callbacks, all held as fields so that Render and the tab helpers read the same objects. Render
 * reads these holders during composition, so any change to them redraws this body. A loading row
 * and an error line with a retry button sit above a weighted box that holds the selected tab.
 * Retry picks a stored preference retry first, then reopening the requested place, and otherwise
 * refreshes the subscription list in the shared scope. The places and history tabs keep their
 * saved UI state in separate holders under fixed keys.
 */
package app.quavinix

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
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
import app.quavinix.ui.ProfileScreen
import app.quavinix.ui.theme.AppThemeMode
import app.quavinix.ui.theme.QuavinixControls
import app.quavinix.ui.theme.ThemePreferenceStore
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// Body of the main scaffold: error/retry row above the content of the selected tab.
internal data class MainTabContent(
    val selectedTab: MainTab,
    val requestedPlaceSlug: MutableState<String?>,
    val placeReturnTabName: MutableState<String?>,
    val selectedTabName: MutableState<String?>,
    val subscriptions: MutableState<List<SubscriptionItem>>,
    val scope: CoroutineScope,
    val startupSubscriptions: CompletableDeferred<Unit>,
    val subscriptionsKnown: MutableState<Boolean>,
    val subscriptionsMutex: Mutex,
    val confirmedPlaceLogos: MutableMap<String, ConfirmedPlaceLogo>,
    val geoPushSyncCoordinator: GeoPushSyncCoordinator,
    val preliminaryChoices: MutableState<Bundle?>,
    val placeLoading: MutableState<Boolean>,
    val subscribeState: MutableState<SubscribeScreenState?>,
    val retryPreference: MutableState<(() -> Unit)?>,
    val placeError: MutableState<String?>,
    val subscriptionsError: MutableState<String?>,
    val placeOpenVersion: MutableState<Long>,
    val placeOpenJob: MutableState<Job?>,
    val subscriptionError: MutableState<String?>,
    val pendingPreferences: SnapshotStateMap<String, SubscribeScreenState>,
    val publicBusinessClient: PublicBusinessClient,
    val status: MutableState<AppStatus>,
    val transientMessage: MutableState<String?>,
    val isRefreshingSubscriptions: MutableState<Boolean>,
    val preferenceEpoch: MutableState<Long>,
    val membershipRevision: MutableState<Long>,
    val subscriptionClient: SubscriptionClient,
    val installationId: MutableState<String?>,
    val placesTabState: SaveableStateHolder,
    val historyTabState: SaveableStateHolder,
    val themePreferences: ThemePreferenceStore,
    val configureNotifications: () -> Unit,
    val configureLocation: () -> Unit,
    val openPlaceNameSearch: () -> Unit,
    val isSearchingBusinesses: MutableState<Boolean>,
    val placeSearchActive: MutableState<Boolean>,
    val placeSearchNextCursor: MutableState<String?>,
    val subscriptionInput: MutableState<String>,
    val searchVersion: MutableState<Long>,
    val searchJob: MutableState<Job?>,
    val placeSearchResults: MutableState<List<PublicBusinessSearchItem>>,
    val placeSearchNotice: MutableState<String?>,
    val catalogState: PlaceCatalogSearchState,
    val qrActionVisible: MutableState<Boolean>,
    val reportTarget: MutableState<VisitorReportTarget?>,
    val subscriptionsListState: LazyListState,
    val context: Context,
    val barcodeScanner: GmsBarcodeScanner,
    val subscriptionRequests: SnapshotStateMap<String, Boolean>,
    val preferenceVersions: MutableMap<String, Long>,
    val preferenceMutexes: MutableMap<String, Mutex>,
    val registrationClient: InstallationRegistrationClient,
    val historyItems: MutableState<List<NotificationHistoryItem>>,
    val pendingUnsubscribeFromList: MutableState<Boolean>,
    val unsubscribeDialogError: MutableState<String?>,
    val pendingUnsubscribe: MutableState<SubscriptionItem?>,
    val qrScanPending: MutableState<Boolean>,
    val displayedTransientMessage: MutableState<String?>,
    val selectedTheme: MutableState<AppThemeMode>,
    val devicePermissions: MutableState<DevicePermissionState>,
) {
    // Builds a column inside a full-size background box. The scaffold's padding is applied after
    // the background, so the colour also fills the area under the bars while the content stays
    // clear of them.
    @Composable
    fun Render(padding: PaddingValues) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding)
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // The loading row shows only while a place is loading and no subscribe screen
                // state has arrived yet; once that state is set, the row is hidden even if
                // placeLoading stays true.
                if (selectedTab == MainTab.Subscriptions && placeLoading.value &&
                    subscribeState.value == null
                ) {
                    LoadingRow()
                }
                // True on the subscriptions tab when neither a subscribe screen nor a requested
                // place is active, so the list view is the one showing.
                val hasRetainedPlaces = selectedTab == MainTab.Subscriptions &&
                        subscribeState.value == null && requestedPlaceSlug.value == null
                // An error is considered only on the subscriptions tab, and only when there is no
                // stored retry or no subscribe screen; a subscribe screen that has its own retry
                // keeps its error off this row.
                val loadError = if (selectedTab == MainTab.Subscriptions && (
                            retryPreference.value == null ||
                            subscribeState.value == null
                            )
                ) {
                    // placeError always takes priority. For example, if both placeError and
                    // subscriptionsError are set, only placeError is shown. subscriptionsError is
                    // used only with no requested slug and hasRetainedPlaces false, which on this
                    // tab means a subscribe screen state is present.
                    placeError.value ?: if (requestedPlaceSlug.value == null && !hasRetainedPlaces) {
                        subscriptionsError.value
                    } else {
                        null
                    }
                } else {
                    // Other tabs never show this error row.
                    null
                }
                if (loadError != null) {
                    Text(
                        loadError,
                        modifier = Modifier.padding(20.dp)
                    )
                    // The retry handler reads retryPreference and requestedPlaceSlug when the
                    // button is clicked, not when it was drawn, so it acts on the latest values.
                    TextButton(
                        onClick = {
                            val currentRetry = retryPreference.value
                            val slug = requestedPlaceSlug.value
                            when {
                                // A stored preference retry wins even when a place slug is also
                                // requested.
                                currentRetry != null -> currentRetry()
                                // Retries opening the same place by slug.
                                slug != null -> openPlace(slug, true)
                                else -> scope.launch {
                                    // Every holder and client is handed over explicitly. The
                                    // refresh updates subscriptions, subscriptionsKnown,
                                    // subscriptionsError and the refresh flag, and this body
                                    // redraws from those values.
                                    refreshSubscriptionsWithMinimumSpinner(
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
                        },
                        colors = QuavinixControls.textButtonColors,
                    ) { Text("Повторить") }
                }
                // weight(1f) gives the tab content all the height left after the optional loading
                // and error rows.
                Box(modifier = Modifier.weight(1f)) {
                    when (selectedTab) {
                        MainTab.Subscriptions -> {
                            // The "places" key in its own holder keeps rememberSaveable state of
                            // the places tab while another tab is selected, so it is restored on
                            // return.
                            placesTabState.SaveableStateProvider("places") {
                                PlacesTabContent()
                            }
                        }
                        MainTab.History -> {
                            // History uses a separate holder and key, so its saved state never
                            // mixes with the places tab.
                            historyTabState.SaveableStateProvider("history") {
                                HistoryTabContent()
                            }
                        }
                        MainTab.Profile -> {
                            // The profile tab is not wrapped in a saveable holder. Its labels come
                            // straight from the current devicePermissions value, and the two
                            // configure callbacks are passed through unchanged.
                            ProfileScreen(
                                themeMode = selectedTheme.value,
                                onThemeChange = { selectedMode ->
                                    themePreferences.save(selectedMode)
                                    selectedTheme.value = selectedMode
                                },
                                notificationsLabel = devicePermissions.value.notifications,
                                locationLabel = devicePermissions.value.locationLabel,
                                geoSubscriptionsReady = devicePermissions.value.geoReady,
                                onConfigureNotifications = configureNotifications,
                                onConfigureLocation = configureLocation,
                            )
                        }
                    }
                }
            }
        }
    }

}

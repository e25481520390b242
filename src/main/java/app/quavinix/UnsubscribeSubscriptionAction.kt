/*
 * Sends an unsubscribe request for one business and shows the outcome in shared Compose state. The
 * network call runs on Dispatchers.IO. A failure puts an error message either on the unsubscribe
 * dialog or on the open place screen. A success increments membershipRevision, removes the
 * business from subscriptions, and then closes the dialog or the place. The fromList flag and the
 * isCurrentDialog and isCurrentOpening callbacks decide which screen, if any, gets updated.
 * Whatever the result, the slug is removed from subscriptionRequests, and after a success a
 * subscription reload is launched in the injected scope.
 */
package app.quavinix

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.quavinix.geopush.GeoPushSyncCoordinator
import app.quavinix.subscription.SubscribeScreenState
import app.quavinix.subscription.SubscriptionClient
import app.quavinix.subscription.SubscriptionItem
import app.quavinix.subscription.SubscriptionResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

internal class UnsubscribeSubscriptionAction(
    private val fromList: Boolean,
    private val isCurrentOpening: () -> Boolean,
    private val isCurrentDialog: () -> Boolean,
    private val item: SubscriptionItem,
    private val subscriptionRequests: SnapshotStateMap<String, Boolean>,
    private val scope: CoroutineScope,
    private val status: MutableState<AppStatus>,
    private val subscriptionError: MutableState<String?>,
    private val subscriptionClient: SubscriptionClient,
    private val requestInstallationId: String,
    private val unsubscribeDialogError: MutableState<String?>,
    private val membershipRevision: MutableState<Long>,
    private val subscriptions: MutableState<List<SubscriptionItem>>,
    private val pendingUnsubscribe: MutableState<SubscriptionItem?>,
    private val displayedTransientMessage: MutableState<String?>,
    private val transientMessage: MutableState<String?>,
    private val placeOpenVersion: MutableState<Long>,
    private val placeOpenJob: MutableState<Job?>,
    private val requestedPlaceSlug: MutableState<String?>,
    private val subscribeState: MutableState<SubscribeScreenState?>,
    private val placeLoading: MutableState<Boolean>,
    private val placeError: MutableState<String?>,
    private val retryPreference: MutableState<(() -> Unit)?>,
    private val subscriptionsMutex: Mutex,
    private val confirmedPlaceLogos: MutableMap<String, ConfirmedPlaceLogo>,
    private val isRefreshingSubscriptions: MutableState<Boolean>,
    private val preferenceEpoch: MutableState<Long>,
    private val installationId: MutableState<String?>,
    private val subscriptionsKnown: MutableState<Boolean>,
    private val subscriptionsError: MutableState<String?>,
    private val geoPushSyncCoordinator: GeoPushSyncCoordinator,
) {
    // The callbacks are read again after the request returns, so a dialog or place that was closed
    // in the meantime is left alone.
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // Set once the item has been removed locally; triggers a background reload afterwards.
        var shouldRefresh = false

        try {
            // The loading status is shown only when the action started from the place screen
            // rather than the list, and only while that place is still the one open.
            if (!fromList && isCurrentOpening()) {
                status.value = AppStatus.Loading
                subscriptionError.value = null
            }

            // The request runs off the main thread, and execution resumes on the caller's context
            // before any state is written.
            val result = withContext(Dispatchers.IO) {
                subscriptionClient.unsubscribe(
                    installationId = requestInstallationId,
                    businessSlug = item.businessSlug,
                )
            }

            // Every result other than Failed falls into the else branch and is treated as a
            // success.
            when (result) {
                is SubscriptionResult.Failed -> {
                    // The dialog takes priority, so an error shown there never also appears on the
                    // place screen.
                    if (isCurrentDialog()) {
                        unsubscribeDialogError.value = "Не получилось отписаться. Попробуйте ещё раз."
                    } else if (!fromList && isCurrentOpening()) {
                        status.value = AppStatus.Ready
                        subscriptionError.value = "Не получилось отписаться. Попробуйте ещё раз."
                    }
                }

                else -> {
                    // The counter changes before the list does, and the same counter is passed to
                    // loadSubscriptions below.
                    membershipRevision.value += 1

                    // The item is removed locally without waiting for the reload; for example,
                    // unsubscribing b from [a, b, c] leaves [a, c].
                    subscriptions.value = subscriptions.value.filter {
                        it.businessSlug != item.businessSlug
                    }
                    shouldRefresh = true

                    // Clearing pendingUnsubscribe closes the dialog, and clearing its error stops
                    // a stale error from appearing when it is opened again.
                    if (isCurrentDialog()) {
                        pendingUnsubscribe.value = null
                        unsubscribeDialogError.value = null
                        showTransientMessage(displayedTransientMessage,
                            transientMessage = transientMessage,
                            text = "Подписка на ${item.businessName} отключена.",
                        )
                    } else if (!fromList && isCurrentOpening()) {
                        // The place screen is closed because its subscription no longer exists;
                        // its version, job, slug and error states are reset together.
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
                        status.value = AppStatus.Ready
                        showTransientMessage(displayedTransientMessage,
                            transientMessage = transientMessage,
                            text = "Подписка на ${item.businessName} отключена.",
                        )
                    }
                }
            }
        } finally {
            // This runs on success, failure, exception or cancellation, so the business never
            // stays marked as having a request in flight.
            subscriptionRequests.remove(item.businessSlug)
            if (shouldRefresh) {
                // The reload is launched in the injected scope, so it is not tied to the coroutine
                // that runs this action. Failures are not reported, and the load counts as current
                // only while the same place stays open.
                scope.launch {
                    loadSubscriptions(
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
                        reportFailure = false,
                        isCurrentLoad = { !fromList && isCurrentOpening() },
                    )
                }
            }
        }
    }
}

/*
 * Drives one subscribe attempt for a place while tying UI feedback to the screen opening that
 * started it. Every status, error and message write is guarded by isCurrentOpening, so a result
 * arriving after the user moved on leaves the UI alone. The in-memory subscription list and the
 * saved preliminary choices are updated whatever the opening. A local flag carries a successful
 * outcome into the finally block, which frees the per-slug request entry and starts a refresh in
 * the given scope.
 */
package app.quavinix

import android.os.Bundle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.quavinix.geopush.GeoPushSyncCoordinator
import app.quavinix.registration.InstallationRegistrationClient
import app.quavinix.subscription.SubscribeScreenState
import app.quavinix.subscription.SubscriptionClient
import app.quavinix.subscription.SubscriptionItem
import app.quavinix.subscription.SubscriptionResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

// Subscribes to the place in the screen state: registers the installation,
// subscribes on the IO dispatcher and reports the result back to the UI.
// Always clears the in-flight request guard and re-syncs the subscription
// list when a subscription was created.
internal suspend fun subscribeFromPlace(
    isCurrentOpening: () -> Boolean,
    state: SubscribeScreenState,
    subscriptionRequests: SnapshotStateMap<String, Boolean>,
    scope: CoroutineScope,
    status: MutableState<AppStatus>,
    registrationClient: InstallationRegistrationClient,
    installationId: MutableState<String?>,
    displayedTransientMessage: MutableState<String?>,
    transientMessage: MutableState<String?>,
    subscriptionClient: SubscriptionClient,
    membershipRevision: MutableState<Long>,
    subscriptions: MutableState<List<SubscriptionItem>>,
    preliminaryChoices: MutableState<Bundle?>,
    subscriptionError: MutableState<String?>,
    subscriptionsMutex: Mutex,
    confirmedPlaceLogos: MutableMap<String, ConfirmedPlaceLogo>,
    isRefreshingSubscriptions: MutableState<Boolean>,
    preferenceEpoch: MutableState<Long>,
    subscriptionsKnown: MutableState<Boolean>,
    subscriptionsError: MutableState<String?>,
    geoPushSyncCoordinator: GeoPushSyncCoordinator,
) {
    // Set only after a Subscribed result, so failure, deletion, unsubscription and the early
    // return never launch the follow-up refresh; an exception thrown after the flag is set still
    // triggers it from finally.
    var shouldRefreshSubscriptions = false
    try {
        if (isCurrentOpening()) status.value = AppStatus.Loading
        val sessionId = refreshInstallationRegistration(
            registrationClient = registrationClient,
            installationId = installationId,
            displayedTransientMessage = displayedTransientMessage,
            transientMessage = transientMessage,
            false,
            isCurrentOpening = isCurrentOpening,
        )
        // A null id ends the attempt with the retry error; finally still frees the slug entry, and
        // no refresh runs because the flag is still false.
        if (sessionId == null) {
            if (isCurrentOpening()) {
                status.value = AppStatus.Ready
                subscriptionError.value = "Не получилось подписаться. Попробуйте ещё раз."
            }
            return
        }

        // The network call runs on the IO dispatcher, and execution returns to the caller's
        // context before any state below is written.
        val result = withContext(Dispatchers.IO) {
            subscribeWithState(subscriptionClient, sessionId, state)
        }
        if (result is SubscriptionResult.Subscribed) {
            // Reflect the confirmed subscription in memory right away,
            // before the follow-up refresh below.
            membershipRevision.value += 1
            // Drops any existing item with the same businessSlug and appends the new one, so this
            // slug appears once, at the end: [a, b, c] subscribing to b becomes [a, c, b].
            subscriptions.value = subscriptions.value
                .filterNot { item -> item.businessSlug == state.businessSlug }
                .plus(state.toSubscriptionItem())
            // Pending choices are cleared only when the stored installation_id equals the session
            // id used here and business_slug matches this place; a null Bundle or any mismatch
            // keeps them.
            if (preliminaryChoices.value?.getString("installation_id") == sessionId &&
                preliminaryChoices.value?.getString("business_slug") == state.businessSlug
            ) {
                preliminaryChoices.value = null
            }
            shouldRefreshSubscriptions = true
        }
        // Only the UI feedback is gated here; the list update above has already happened even if
        // this opening is no longer current.
        if (isCurrentOpening()) {
            when (result) {
                is SubscriptionResult.Subscribed -> {
                    status.value = AppStatus.Ready
                }

                is SubscriptionResult.Failed -> {
                    status.value = AppStatus.Ready
                    subscriptionError.value = "Не получилось подписаться. Попробуйте ещё раз."
                }

                is SubscriptionResult.Deleted -> {
                    status.value = AppStatus.Ready
                    // A Deleted result is reported as a transient message, not through
                    // subscriptionError.
                    showTransientMessage(
                        displayedTransientMessage,
                        transientMessage,
                        "Данные Маячка удалены.",
                    )
                }

                is SubscriptionResult.Unsubscribed -> {
                    status.value = AppStatus.Ready
                    // The message uses the slug carried in the result, not state.businessSlug.
                    showTransientMessage(
                        displayedTransientMessage,
                        transientMessage,
                        "Подписка на ${result.businessSlug} отключена.",
                    )
                }
            }
        }
    } finally {
        // Runs on every exit, including the early return and exceptions, so the entry for this
        // slug never stays in the map.
        subscriptionRequests.remove(state.businessSlug)
        if (shouldRefreshSubscriptions) {
            // Launched rather than awaited, so this function returns without waiting for the
            // refresh; isCurrentOpening is passed along to it.
            scope.launch {
                refreshSubscriptions(
                    isCurrentOpening = isCurrentOpening,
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
}

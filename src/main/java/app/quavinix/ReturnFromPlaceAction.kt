/*
 * Captures the state holders that describe an open place screen and the tab to return to. On
 * invocation it passes them all to openPlaceReturn, so a back action can be supplied as a plain ()
 * -> Unit without the caller reaching each state itself.
 */
package app.quavinix

import androidx.compose.runtime.MutableState

import app.quavinix.subscription.SubscribeScreenState

import kotlinx.coroutines.Job

internal class ReturnFromPlaceAction(
    private val placeReturnTabName: MutableState<String?>,
    private val placeOpenVersion: MutableState<Long>,
    private val placeOpenJob: MutableState<Job?>,
    private val requestedPlaceSlug: MutableState<String?>,
    private val subscribeState: MutableState<SubscribeScreenState?>,
    private val subscriptionError: MutableState<String?>,
    private val placeLoading: MutableState<Boolean>,
    private val placeError: MutableState<String?>,
    private val retryPreference: MutableState<(() -> Unit)?>,
    private val selectedTabName: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The field selectedTabName is handed over under the parameter name selectedTab; the state
        // values are read when this runs, not when the object was built.
        openPlaceReturn(
            placeReturnTabName = placeReturnTabName,
            placeOpenVersion = placeOpenVersion,
            placeOpenJob = placeOpenJob,
            requestedPlaceSlug = requestedPlaceSlug,
            subscribeState = subscribeState,
            subscriptionError = subscriptionError,
            placeLoading = placeLoading,
            placeError = placeError,
            retryPreference = retryPreference,
            selectedTab = selectedTabName,
        )
    }
}

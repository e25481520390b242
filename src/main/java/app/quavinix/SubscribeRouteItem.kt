/*
 * Shows the subscribe screen as one lazy-list item. The state, the flags, the error texts and
 * every callback go one-to-one to SubscribeScreen.
 */
package app.quavinix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.quavinix.subscription.SubscribeScreen
import app.quavinix.subscription.SubscribeScreenState

/**
 * As an extension on LazyItemScope, this can only be called from inside a lazy list's item
 * content.
 */
@Composable
internal fun LazyItemScope.SubscribeRouteItem(
    state: SubscribeScreenState,
    subscribed: Boolean,
    onServiceChanged: (Boolean) -> Unit,
    onPromoChanged: (Boolean) -> Unit,
    onSubscribe: () -> Unit,
    onUnsubscribe: () -> Unit,
    onReportSender: () -> Unit,
    onBack: () -> Unit,
    backDescription: String,
    busy: Boolean,
    subscriptionError: String?,
    preferencesSaving: Boolean,
    preferenceError: String?,
    onRetryPreference: () -> Unit
) {
    // Nothing is changed on the way through, so the busy, saving and error values reach the screen
    // exactly as the caller holds them.
    SubscribeScreen(
        state = state,
        subscribed = subscribed,
        onServiceChanged = onServiceChanged,
        onPromoChanged = onPromoChanged,
        onSubscribe = onSubscribe,
        onUnsubscribe = onUnsubscribe,
        onReportSender = onReportSender,
        onBack = onBack,
        backDescription = backDescription,
        busy = busy,
        subscriptionError = subscriptionError,
        preferencesSaving = preferencesSaving,
        preferenceError = preferenceError,
        onRetryPreference = onRetryPreference
    )
}

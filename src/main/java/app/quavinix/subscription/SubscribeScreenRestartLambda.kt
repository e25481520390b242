package app.quavinix.subscription

import androidx.compose.runtime.Composer

// Captures the subscribe screen's arguments so the screen can be composed again on recomposition.
internal fun subscribeScreenRestartLambda(
    state: SubscribeScreenState,
    subscribed: Boolean,
    onPlanSelected: (PlanOption) -> Unit,
    onPreferenceChanged: (NotificationPreference) -> Unit,
    onSubscribe: () -> Unit,
    onRestore: () -> Unit,
    onManage: () -> Unit,
    onReport: () -> Unit,
    title: String,
    busy: Boolean,
    subtitle: String,
    preferencesSaving: Boolean,
    message: String,
    onUnsubscribe: () -> Unit,
    changed: Int,
    changed1: Int,
    changed2: Int,
): (Composer, Int) -> Unit = { composer, force ->
    subscribeScreenRestart(
        state,
        subscribed,
        onPlanSelected,
        onPreferenceChanged,
        onSubscribe,
        onRestore,
        onManage,
        onReport,
        title,
        busy,
        subtitle,
        preferencesSaving,
        message,
        onUnsubscribe,
        changed,
        changed1,
        changed2,
        composer,
        force,
    )
}

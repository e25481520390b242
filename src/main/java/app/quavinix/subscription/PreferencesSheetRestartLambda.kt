package app.quavinix.subscription

import androidx.compose.runtime.Composer

// Captures the preferences sheet's arguments so the sheet can be composed again on recomposition.
internal fun preferencesSheetRestartLambda(
    title: String,
    onSelect: (String) -> Unit,
    enabled: Boolean,
    items: List<Pair<String, String>>,
    selected: Boolean,
    label: String,
    loading: Boolean,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onSave: () -> Unit,
    onToggle: (NotificationPreference) -> Unit,
    onClose: () -> Unit,
    changed: Int,
    changed1: Int,
    changed2: Int,
): (Composer, Int) -> Unit = { composer, force ->
    preferencesSheetRestart(
        title,
        onSelect,
        enabled,
        items,
        selected,
        label,
        loading,
        onBack,
        onRetry,
        onSave,
        onToggle,
        onClose,
        changed,
        changed1,
        changed2,
        composer,
        force,
    )
}

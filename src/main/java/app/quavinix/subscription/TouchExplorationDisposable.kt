/*
 * Effect result that, on dispose, unregisters the given touch exploration listener from the
 * accessibility manager, so it gets no more state changes.
 */
package app.quavinix.subscription

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult

class TouchExplorationDisposable(
    private val manager: AccessibilityManager,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        manager.removeTouchExplorationStateChangeListener(listener)
    }
}

/*
 * Effect result whose dispose does nothing, for effects with nothing to release.
 */
package app.quavinix.subscription

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}

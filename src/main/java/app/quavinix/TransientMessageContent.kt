/*
 * Shows the transient message at the top, turning null into empty text.
 */
package app.quavinix

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

@Composable
internal fun AnimatedVisibilityScope.TransientMessageContent(displayedTransientMessage: String?) {
    TopTransientMessage(displayedTransientMessage.orEmpty())
}

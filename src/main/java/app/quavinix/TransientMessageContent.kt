package app.quavinix

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

@Composable
private fun AnimatedVisibilityScope.TransientMessageContent() {
    val message = displayedTransientMessage
    // A null message is passed as empty text. Visibility is left to the enclosing
    // AnimatedVisibility.
    TopTransientMessage(message.orEmpty())
}

/*
 * A reusable click action that hides the soft keyboard and then opens its bound subscription item.
 */
package app.quavinix

import androidx.compose.ui.platform.SoftwareKeyboardController
import app.quavinix.subscription.SubscriptionItem

internal class SubscriptionOpenAction(private val keyboard: SoftwareKeyboardController?, private val onOpen: (SubscriptionItem) -> Unit, private val item: SubscriptionItem) : () -> Unit {
    override fun invoke() {
        // With a null controller this step is skipped, and the item still opens.
        keyboard?.hide()
        onOpen(item)
    }
}

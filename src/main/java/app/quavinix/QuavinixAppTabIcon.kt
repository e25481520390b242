/*
 * Picks and tints the icon for one bottom navigation tab from the selected flag and the tab value.
 */
package app.quavinix

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** Icon of a bottom navigation tab, filled when selected. */
internal class QuavinixAppTabIcon(private val selected: Boolean, private val tab: MainTab) {
    @Composable
    operator fun invoke() {
        // The tint is primary when the tab is selected and onSurfaceVariant otherwise.
        val tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
        // A selected Subscriptions tab uses the built-in Material Home vector instead of a
        // drawable. The early return keeps the outline branch below from drawing a second icon.
        if (tab == MainTab.Subscriptions && selected) {
            Icon(Icons.Default.Home, null, Modifier.size(24.dp), tint)
            return
        }
        if (tab == MainTab.Subscriptions) {
            Icon(painterResource(R.drawable.ic_home_outline), null, Modifier.size(24.dp), tint)
        } else if (tab == MainTab.History) {
            Icon(painterResource(if (selected) R.drawable.ic_messages_filled else R.drawable.ic_messages_outline), null, Modifier.size(24.dp), tint)
        } else {
            // Any tab other than Subscriptions and History falls through to the profile drawables.
            Icon(painterResource(if (selected) R.drawable.ic_profile_filled else R.drawable.ic_profile_outline), null, Modifier.size(24.dp), tint)
        }
    }
}

/*
 * Shows a search error as a padded column inside a lazy list item. The message uses the theme's
 * error color and is announced politely to accessibility services, followed by a retry text
 * button. Unlike ErrorStatusItem, nothing wraps it in a card, and the button depends on the
 * searchLoading flag rather than an AppStatus value.
 */
package app.quavinix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.quavinix.ui.theme.QuavinixControls

internal class SearchErrorItem(
    private val searchError: String,
    private val onRetrySearch: () -> Unit,
    private val searchLoading: Boolean,
) {
    /**
     * Needs both this instance and a LazyItemScope receiver in scope, so it is called from inside
     * a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = searchError,
                color = MaterialTheme.colorScheme.error,
                // Announce the error to accessibility services when it appears
                modifier = Modifier.semantics {
                    liveRegion = LiveRegionMode.Polite
                }
            )
            TextButton(
                onClick = onRetrySearch,
                enabled = !searchLoading,
                colors = QuavinixControls.textButtonColors,
                content = { Text("Повторить") }
            )
        }
    }
}

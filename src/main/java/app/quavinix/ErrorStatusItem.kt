/*
 * Renders an error message card inside a lazy list item, with a text button that calls the
 * supplied retry callback. The message uses the theme's error color and is marked as a polite live
 * region. The button is disabled while status is AppStatus.Loading, so a retry can't be started
 * again during a load.
 */
package app.quavinix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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

/**
 * Holds values fixed at construction, which Content reads on each recomposition, so a changed
 * error or status needs a new instance.
 */
internal class ErrorStatusItem(
    private val error: String,
    private val onRetry: () -> Unit,
    private val status: AppStatus,
) {
    /**
     * Needs both this instance and a LazyItemScope receiver in scope, so it is called from inside
     * a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    // Announce the error to accessibility services when it appears
                    modifier = Modifier.semantics {
                        liveRegion = LiveRegionMode.Polite
                    }
                )
                TextButton(
                    onClick = onRetry,
                    enabled = status != AppStatus.Loading,
                    colors = QuavinixControls.textButtonColors,
                    content = { Text("Повторить") }
                )
            }
        }
    }
}

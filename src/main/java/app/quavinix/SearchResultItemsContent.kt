/*
 * Renders the search result at a given position in items as a full-width clickable card for a lazy
 * list. The card's semantics properties and click handler are built by SearchResultSemanticsAction
 * and SearchResultOpenAction and kept with remember. They are rebuilt only when their keys change,
 * and the card body comes from SearchResultCardContent.
 */
package app.quavinix

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.semantics

import app.quavinix.subscription.PublicBusinessSearchItem

internal class SearchResultItemsContent(
    private val items: List<PublicBusinessSearchItem>,
    private val keyboard: SoftwareKeyboardController?,
    private val onOpenSearchResult: (PublicBusinessSearchItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items.
        val item = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .semantics(properties = remember(item) { SearchResultSemanticsAction(item) }),
            onClick = remember(keyboard, onOpenSearchResult, item) {
                SearchResultOpenAction(keyboard, onOpenSearchResult, item)
            },
            shape = MaterialTheme.shapes.medium,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            content = { SearchResultCardContent(item) },
        )
    }
}

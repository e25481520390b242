/*
 * Shows the business's story row as a lazy-list item, taking its stories, name and logo from the
 * subscribe screen state.
 */
package app.quavinix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.quavinix.subscription.PlaceStoryRow
import app.quavinix.subscription.SubscribeScreenState

@Composable
internal fun LazyItemScope.SubscribeRouteStories(state: SubscribeScreenState) {
    PlaceStoryRow(state.stories, state.businessName, state.businessLogo)
}

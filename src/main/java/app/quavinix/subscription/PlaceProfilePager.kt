/*
 * Renders a place profile as one outer LazyColumn: caller-supplied header items, a sticky tab row,
 * then a single item holding a HorizontalPager whose pages are their own LazyColumns. The pager is
 * sized to the viewport height minus the measured tab height. Once the header scrolls away, the
 * pinned tabs and the pager together fill the screen. A nested scroll connection sends upward
 * drags from the pages to the outer list first, and the tab row and the pager share one PagerState
 * so they stay in step.
 */
package app.quavinix.subscription

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.launch

/**
 * The header lambda adds items above the tabs, and the messages lambda fills the Messages page
 * list; the page count is the size of PlacePageTab.entries.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PlaceProfilePager(
    businessSlug: String,
    header: LazyListScope.() -> Unit,
    messages: LazyListScope.() -> Unit,
) {
    // All scroll and pager state is scoped to the place being shown
    key(businessSlug) {
        val profileScroll = rememberLazyListState()
        val messagesScroll = rememberLazyListState()
        val bonusesScroll = rememberLazyListState()
        val pager = rememberPagerState(pageCount = { PlacePageTab.entries.size })
        val scope = rememberCoroutineScope()
        // Starts at 0, so the pager first takes the full maxHeight until onSizeChanged reports the
        // tab row's real height and triggers recomposition.
        val tabsHeight = remember { mutableIntStateOf(0) }
        // Upward scrolls inside the pages first collapse the outer profile list
        val collapseProfile = remember(profileScroll) {
            object : NestedScrollConnection {
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
                    if (available.y < 0) {
                        // A negative y is an upward drag, and dispatchRawDelta returns what the
                        // outer list actually consumed. For example, with y = -30 and 10px of
                        // header left, it returns Offset(0, -10) and the inner list gets the
                        // remaining -20; once the header is gone, it consumes 0.
                        Offset(0f, -profileScroll.dispatchRawDelta(-available.y))
                    } else {
                        // Downward drags go to the inner page list first; whatever it leaves
                        // unconsumed continues up to the outer list through normal nested
                        // scrolling.
                        Offset.Zero
                    }
            }
        }

        BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
            val density = LocalDensity.current
            // With maxHeight 700dp and 48dp tabs, this gives 652dp; the 1.dp floor keeps the
            // height positive if the tabs ever measure taller than the viewport.
            val pageHeight = (maxHeight - with(density) { tabsHeight.intValue.toDp() }).coerceAtLeast(1.dp)
            LazyColumn(
                state = profileScroll,
                modifier = Modifier.fillMaxSize().testTag("place-profile-scroll"),
            ) {
                header()
                stickyHeader(key = "place-section-tabs-$businessSlug") {
                    // pagePosition is fractional, for example 0.4 partway through a swipe from
                    // page 0 to page 1. onSelect scrolls to the tab's ordinal, so the enum order
                    // must match the page order.
                    PlaceProfileTabs(
                        selected = PlacePageTab.entries[pager.currentPage],
                        pagePosition = { pager.currentPage + pager.currentPageOffsetFraction },
                        onSelect = { tab -> scope.launch { pager.animateScrollToPage(tab.ordinal) } },
                        modifier = Modifier.onSizeChanged { tabsHeight.intValue = it.height },
                    )
                }
                // Because this single item is exactly as tall as the viewport below the tabs,
                // scrolling the outer list to its end leaves the tabs pinned with the pager
                // filling the rest.
                item(key = "place-pages-$businessSlug") {
                    HorizontalPager(
                        state = pager,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(pageHeight)
                            .nestedScroll(collapseProfile)
                            .testTag("place-content-pager"),
                        key = { PlacePageTab.entries[it] },
                    ) { page ->
                        when (PlacePageTab.entries[page]) {
                            // The page list states are created above the pager, so each page keeps
                            // its scroll position when it leaves composition and comes back.
                            PlacePageTab.Messages -> LazyColumn(
                                state = messagesScroll,
                                modifier = Modifier.fillMaxSize().testTag("place-messages-list"),
                                content = messages,
                            )

                            PlacePageTab.Bonuses -> LazyColumn(
                                state = bonusesScroll,
                                modifier = Modifier.fillMaxSize().testTag("place-bonuses-list"),
                                content = {
                                    item {
                                        MayTextShell(Modifier.padding(top = 78.dp)) {
                                            Text("Бонусы в разработке", style = MaterialTheme.typography.bodyLarge)
                                        }
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

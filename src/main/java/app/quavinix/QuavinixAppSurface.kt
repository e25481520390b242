/*
 * Draws the app's bottom navigation bar: a surface holding one equally wide item per MainTab
 * entry, padded above the bottom system navigation inset. All state lives in caller-owned
 * MutableState holders. A tab tap writes that tab's name into selectedTabName and, for
 * Subscriptions, raises qrActionVisible. A repeat tap on Subscriptions first passes the
 * place-related holders to closePlace. While a place profile is open under Subscriptions, the bar
 * uses square corners and gets a divider along its top edge.
 */
package app.quavinix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import app.quavinix.subscription.SubscribeScreenState
import kotlinx.coroutines.Job

@Composable
internal fun QuavinixAppSurface(
    selectedTab: MainTab,
    subscribeState: MutableState<SubscribeScreenState?>,
    requestedPlaceSlug: MutableState<String?>,
    selectedTabName: MutableState<String?>,
    qrActionVisible: MutableState<Boolean>,
    placeOpenVersion: MutableState<Long>,
    placeOpenJob: MutableState<Job?>,
    subscriptionError: MutableState<String?>,
    placeLoading: MutableState<Boolean>,
    placeError: MutableState<String?>,
    retryPreference: MutableState<(() -> Unit)?>,
) {
    // True only when both conditions hold; another tab selected with a non-null subscribeState
    // still gives false, so the rounded shape is used.
    val placeProfileVisible = selectedTab == MainTab.Subscriptions &&
        subscribeState.value != null
    Surface(
        color = MaterialTheme.colorScheme.surface,
        shape = if (placeProfileVisible) {
            // Square corners while the place profile shows, otherwise 12 dp rounded top corners
            // only.
            RectangleShape
        } else {
            RoundedCornerShape(
                topStart = 12.dp,
                topEnd = 12.dp,
            )
        },
    ) {
        Box {
            // The bottom-only navigation-bar inset keeps the items above the system bar, and
            // selectableGroup presents the items to accessibility services as one selection set.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(
                        WindowInsets.navigationBars
                            .only(WindowInsetsSides.Bottom),
                    )
                    .selectableGroup(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Tabs appear in enum declaration order, and each gets weight 1f, so with four
                // entries each item takes a quarter of the width.
                MainTab.entries.forEach { tab ->
                    val selected = selectedTab == tab
                    // The click lambda is rebuilt only when one of the remember keys changes; the
                    // other holders it captures are not keys, so replacing only those holder
                    // objects keeps the old lambda.
                    MainNavigationItem(
                        label = tab.label,
                        selected = selected,
                        onClick = remember(
                            tab,
                            selectedTab,
                            requestedPlaceSlug,
                            selectedTabName,
                            qrActionVisible,
                        ) {
                            {
                                // Tapping the already selected subscriptions tab closes the open place.
                                if (tab == MainTab.Subscriptions &&
                                    selectedTab == MainTab.Subscriptions
                                ) {
                                    // The holders themselves are passed, not their values, so any
                                    // writes closePlace makes land in the caller's state before
                                    // the tab name is stored.
                                    closePlace(
                                        placeOpenVersion = placeOpenVersion,
                                        placeOpenJob = placeOpenJob,
                                        requestedPlaceSlug = requestedPlaceSlug,
                                        subscribeState = subscribeState,
                                        subscriptionError = subscriptionError,
                                        placeLoading = placeLoading,
                                        placeError = placeError,
                                        retryPreference = retryPreference,
                                    )
                                }
                                // Stores the enum name as a string and is written on every tap,
                                // including a repeat tap on the current tab.
                                selectedTabName.value = tab.name
                                if (tab == MainTab.Subscriptions) {
                                    // Only Subscriptions sets this flag; tapping other tabs leaves
                                    // it unchanged, since nothing here resets it to false.
                                    qrActionVisible.value = true
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        MainNavigationItemContent(
                            selected = selected,
                            tab = tab,
                        )
                    }
                }
            }
            if (placeProfileVisible) {
                // Declared after the Row in the Box, so the divider is drawn over the Row's top
                // edge rather than taking space of its own.
                HorizontalDivider(
                    modifier = Modifier.align(
                        Alignment.TopCenter,
                    ),
                    thickness = 1.dp,
                    color = MaterialTheme.colorScheme.outlineVariant,
                )
            }
        }
    }
}

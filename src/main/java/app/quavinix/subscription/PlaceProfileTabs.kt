/*
 * Draws a full-width tab row with one equal-width cell per PlacePageTab entry, a thin divider
 * along the bottom and a 3dp indicator bar under the tabs. The caller owns all state. The selected
 * tab sets each label's colour and weight, and a tap reports its tab through onSelect. The
 * indicator's position comes from pagePosition rather than from selected, so it can follow a pager
 * part-way through a swipe.
 */
package app.quavinix.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
fun PlaceProfileTabs(
    selected: PlacePageTab,
    pagePosition: () -> Float,
    onSelect: (PlacePageTab) -> Unit,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            // Measured inside the 20dp horizontal padding, so it matches the weight(1f) cells in
            // the Row and the indicator lines up with them.
            val cellWidth = maxWidth / PlacePageTab.entries.size
            // Capped at 114dp, so on narrow widths the bar fills the whole cell and the inset
            // becomes zero. Example: 320dp available with two entries gives 160dp cells, a 114dp
            // bar and a 23dp inset.
            val indicatorWidth = minOf(114.dp, cellWidth)
            val density = LocalDensity.current
            Row(
                modifier = Modifier.fillMaxWidth().selectableGroup(),
                verticalAlignment = Alignment.Top
            ) {
                PlacePageTab.entries.forEach { tab ->
                    val isSelected = tab == selected
                    // Role.Tab inside the selectableGroup row lets accessibility services treat
                    // the cells as one tab set. The contentDescription gives tab.description as
                    // the spoken text.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 54.dp)
                            .selectable(
                                selected = isSelected,
                                onClick = { onSelect(tab) },
                                role = Role.Tab
                            )
                            .semantics { contentDescription = tab.description },
                        contentAlignment = Alignment.Center
                    ) {
                        // The offset shifts the label up by 3dp without changing the cell's
                        // measured height.
                        Text(
                            text = tab.label,
                            modifier = Modifier
                                .offset(y = (-3).dp)
                                .padding(horizontal = 8.dp, vertical = 12.dp),
                            color = if (isSelected) {
                                MaterialTheme.colorScheme.onSurface
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            fontSize = 17.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }
            }
            // Indicator centred in its cell, sliding with the pager position
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .offset {
                        // These values are read in the offset lambda during placement, so a
                        // changing pagePosition moves the bar without recomposing the tabs.
                        val cellPx = density.run { cellWidth.toPx() }
                        val inset = density.run { (cellWidth - indicatorWidth).toPx() } / 2f
                        // The clamp keeps overscroll from pushing the bar past the first or last
                        // cell. Example: with cellPx 160, inset 23 and fraction 0.5, x = 23 + 80 =
                        // 103px.
                        val fraction = pagePosition().coerceIn(0f, (PlacePageTab.entries.size - 1).toFloat())
                        IntOffset((inset + cellPx * fraction).roundToInt(), density.run { (-4.5).dp.roundToPx() })
                    }
                    .width(indicatorWidth)
                    .height(3.dp)
                    .testTag("place-tab-indicator")
                    .background(
                        MaterialTheme.colorScheme.primary,
                        RoundedCornerShape(2.dp)
                    )
            )
        }
        // The divider sits in the outer Box, so it spans the full width, including the 20dp
        // padding. The indicator's 4.5dp lift keeps the bar clear of this line.
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant
        )
    }
}

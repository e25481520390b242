/*
 * Shows a horizontally scrolling strip of story cards for a place and opens a full viewer on the
 * story the user taps. A tap stores that story's id in saveable state. After the strip is built,
 * the id is resolved back to a position in the list, and if it is found, PlaceStoryViewer opens
 * there with the business name and logo. Dismissing the viewer clears the id, which removes it
 * again.
 */
package app.quavinix.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.quavinix.ui.PlaceImageView
import kotlin.ranges.coerceAtMost

@Composable
fun PlaceStoryRow(
    stories: List<PlaceStory>,
    businessName: String,
    image: PlaceImage?
) {
    // Не показываем блок вовсе, если у заведения ещё нет ни одной истории.
    if (stories.isEmpty()) return

    // Keyed on the stories list, so passing a new list resets the selection to null. Storing the
    // id instead of an index keeps the choice valid across recreation while that story remains in
    // the list.
    var selectedId by rememberSaveable(stories) { mutableStateOf<String?>(null) }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
    ) {
        // Ширина карточки рассчитана на три в ряд и не превышает 160 dp; остальные
        // истории доступны прокруткой ряда.
        val columns = 3
        val gap = 7.dp
        val outerPadding = 12.dp
        // Subtracts both side paddings and the two gaps between three cards. outerPadding must
        // stay equal to the start and end contentPadding below, or three cards will not exactly
        // fill the width.
        val available = maxWidth - outerPadding * 2 - gap * (columns - 1)
        // Example: a maxWidth of 360dp gives 360 - 24 - 14 = 322dp, about 107.3dp per card. At
        // 800dp the result of 254dp is capped to 160dp. Through aspectRatio 1.4 the card height is
        // the width divided by 1.4, about 76.7dp in the first case.
        val cardWidth = (available / columns).coerceAtMost(160.dp)
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("place-story-row"),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 17.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(gap)
        ) {
            // Ids serve as item keys, so they must be unique within the list, because LazyRow
            // rejects duplicate keys.
            items(stories, key = { it.id }) { story ->
                Box(
                    modifier = Modifier
                        .width(cardWidth)
                        .aspectRatio(1.4f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable(
                            onClickLabel = "Открыть историю «${story.title}»",
                            role = Role.Button
                        ) { selectedId = story.id }
                ) {
                    // Drawn first so that the gradient and the title, as later children of the
                    // Box, stack above it. The description is null because the click label already
                    // names the story.
                    PlaceImageView(
                        image = story.image,
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        requestedWidth = 640,
                        requestedHeight = 400
                    )
                    // Затемнение сверху вниз — заметнее к нижней трети, где надпись: так она
                    // читается на любом фото.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .background(
                                Brush.verticalGradient(
                                    0f to Color.Transparent,
                                    0.30f to Color.Transparent,
                                    0.65f to Color.Black.copy(alpha = 0.55f),
                                    1f to Color.Black.copy(alpha = 0.65f)
                                )
                            )
                    )
                    // Held to one line with an ellipsis so that long titles stay inside the
                    // darkened lower band.
                    Text(
                        text = story.title,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 8.dp, end = 8.dp, bottom = 6.dp),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 16.sp
                    )
                }
            }
        }
    }

    // Gives -1 when nothing is selected or the selected id is no longer in the list, and then no
    // viewer is composed.
    val index = stories.indexOfFirst { it.id == selectedId }
    if (index >= 0) {
        PlaceStoryViewer(
            stories = stories,
            startIndex = index,
            businessName = businessName,
            businessLogo = image,
            onDismiss = { selectedId = null }
        )
    }
}

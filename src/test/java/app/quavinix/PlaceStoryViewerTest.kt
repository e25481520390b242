/*
 * Hosts PlaceStoryViewer in a bare ComponentActivity with touch exploration switched on through
 * the AccessibilityManager shadow. There the story waits on a continue control. The stories list
 * is held in snapshot state, so assigning a new one recomposes the open viewer. The continue
 * control must still be there afterwards, so the paused state survives the change of list.
 */
package app.quavinix

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import app.quavinix.subscription.PlaceImage
import app.quavinix.subscription.PlaceStory
import app.quavinix.subscription.PlaceStoryViewer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The story viewer on its own, where its caller hands it a new list while it is open. */
@RunWith(RobolectricTestRunner::class)
class PlaceStoryViewerTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun storiesChangedWhileOpenStayPausedUnderTouchExploration() {
        val accessibility = compose.activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        shadowOf(accessibility).setTouchExplorationEnabled(true)
        // The image address is built on the configured backend base URL.
        val image = PlaceImage("story", "${BuildConfig.QUAVINIX_BACKEND_BASE_URL}/media/story.jpg", 1080, 1920, 1)
        var stories by mutableStateOf(listOf(PlaceStory("first", "Первая", image)))
        compose.setContent { PlaceStoryViewer(stories, 0, "Кофейня", null, onDismiss = {}) }
        compose.onNodeWithContentDescription("Продолжить историю").assertExists()
        // The compose rule settles recomposition before the next lookup, so the check sees the
        // viewer drawn with the new list.
        stories = listOf(PlaceStory("second", "Вторая", image))
        compose.onNodeWithContentDescription("Продолжить историю").assertExists()
    }
}

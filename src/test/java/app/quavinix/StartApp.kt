/*
 * Runs a single Robolectric test in which the rule chain sets up AppUnderTest before the Compose
 * rule launches MainActivity, and tears it down only after the activity has closed. The test waits
 * for the first screen to settle, renders the window's decor view into a PNG, then walks each
 * semantics root depth-first and prints every text and content description it finds.
 */
package app.quavinix

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start as a user sees it here (README): the backend stand-in on this machine, then the
 * manifest's launcher activity in Robolectric; saves the first screen to target/start-screen.png
 * and prints its visible texts. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app = AppUnderTest()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun start() {
        // Polls for up to 30 000 ms until more than one node shows the text "Места", and fails
        // with a timeout otherwise; a single match does not end the wait.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Места")).fetchSemanticsNodes().size > 1 }
        compose.waitForIdle()
        val png = File("target/start-screen.png")
        compose.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // The NATIVE graphics mode set on the class is what lets Robolectric draw real pixels
            // into this bitmap.
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("First screen saved to ${png.absolutePath}")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun visit(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("text: $it") }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("icon: $it") }
                node.children.forEach(::visit)
            }
            visit(root)
        }
    }
}

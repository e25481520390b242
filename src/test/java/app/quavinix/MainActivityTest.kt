/*
 * Drives MainActivity through Compose semantics as a user would: tab switching, catalogue search
 * and paging, subscribing and preference saves, a refused save with retry, QR scanning through
 * ShadowGmsBarcodeScanning, sender reports and the story viewer. AppUnderTest is the outer link of
 * the rule chain, so it is set up before the compose rule launches the activity. Assertions read
 * what app.backend recorded: registrations, subscriptions and reports. Most steps wait on the
 * semantics tree for up to TIMEOUT. Where a banner or a story depends on timing, the test clock is
 * stopped and stepped frame by frame.
 */
package app.quavinix

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import device.ShadowGmsBarcodeScanning
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Upper bound in milliseconds for every waitUntil in this file.
 */
private const val TIMEOUT = 30_000L

/**
 * The main screen as a user drives it, against the backend stand-in; drawn with native graphics, so
 * a picture that can't be decoded is not shown (and holds its story).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Plain fields rather than separate rules, so the RuleChain below alone fixes their order.
     */
    private val app = AppUnderTest()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * With substring false, a node must carry exactly this text; callers pass true to match part
     * of it.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(TIMEOUT) {
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The banner goes after a few seconds of the test clock, so the clock stands while it is looked for. */
    private fun seeMessageAfter(text: String, action: () -> Unit) {
        // Auto-advance is off before the action runs, so no time passes between the tap and the
        // first lookup.
        compose.mainClock.autoAdvance = false
        action()
        compose.waitUntil(TIMEOUT) {
            // Each poll moves the clock by one frame only, giving the banner time to appear
            // without letting it time out.
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.mainClock.autoAdvance = true
        // The wait goes on until the banner is gone, so the next step does not find its text in
        // the tree.
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Takes the last recorded registration key; it fails with error when nothing has registered
     * yet.
     */
    private fun installationId(): String =
        app.backend.registrations.keys.lastOrNull() ?: error("no installation registered")

    private fun searchAndOpen(query: String, name: String) {
        // Requires the empty places screen as the starting point, that is, no subscriptions yet.
        waitForText("Вы пока не подписаны ни на одно место.")
        compose.onNodeWithContentDescription("Найти место").performClick()
        compose.onNode(hasText("Название места")).performTextInput(query)
        waitForText(name)
        // Clicks the first node with exactly this name. Seeing the back-to-places button is taken
        // as proof that the place card has opened.
        compose.onAllNodesWithText(name).onFirst().performClick()
        compose.waitUntil(TIMEOUT) {
            compose.onAllNodes(hasContentDescription("Назад к местам")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun startsOnPlacesAndTheBottomBarSwitchesTabs() {
        waitForText("Вы пока не подписаны ни на одно место.")
        // The bottom-bar tab is taken to be the last node with this text, and it must start out
        // selected.
        compose.onAllNodes(hasText("Места")).onLast().assertIsSelected()
        compose.onNodeWithText("Сообщения").performClick()
        waitForText("Уведомлений пока нет.")
        compose.onNodeWithText("Профиль").performClick()
        waitForText("Тема")
        compose.onAllNodes(hasText("Места")).onLast().performClick()
        waitForText("Вы пока не подписаны ни на одно место.")
    }

    @Test
    fun catalogueSearchPagesOpensAPlaceAndBackReturnsToTheList() {
        waitForText("Вы пока не подписаны ни на одно место.")
        compose.onNodeWithContentDescription("Найти место").performClick()
        waitForText("Книжная лавка")
        // The button sits below the first page, so it is scrolled into view before the click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Показать ещё"))
        compose.onNodeWithText("Показать ещё").performClick()
        // The button disappearing means no further page is left to load.
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasText("Показать ещё")).fetchSemanticsNodes().isEmpty() }
        // performScrollToNode fails when no such node exists, so this step also proves the cinema
        // came with the second page.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Кинотеатр «Луч»"))
        // The query is lowercase, yet the bookshop still matches while the cinema drops out, so
        // the filter ignores case.
        compose.onNode(hasText("Название места")).performTextReplacement("книж")
        waitForText("Книжная лавка")
        compose.onNodeWithText("Кинотеатр «Луч»").assertDoesNotExist()
        compose.onNodeWithText("Книжная лавка").performClick()
        waitForText("Подписаться")
        compose.onNodeWithText("Новинки и букинистика.").assertExists()
        compose.onNodeWithText("Сообщений пока нет").assertExists()
        compose.onNodeWithText("Бонусы").performClick()
        waitForText("Бонусы в разработке")
        // Back from the card returns to the search results, not to the places list; closing search
        // leads there.
        compose.onNodeWithContentDescription("Назад к местам").performClick()
        waitForText("Книжная лавка")
        compose.onNodeWithContentDescription("Закрыть поиск").performClick()
        waitForText("Вы пока не подписаны ни на одно место.")
    }

    @Test
    fun subscribeSavePreferencesAndUnsubscribeFromTheCard() {
        searchAndOpen("Кофейня", "Кофейня на углу")
        compose.onNodeWithText("Подписаться").performClick()
        waitForText("Уведомления")
        val id = installationId()
        // The backend must hold exactly this one slug for the installation after the tap.
        assertEquals(setOf("kofeinya-na-uglu"), app.backend.subscriptions[id]?.keys)

        compose.onNodeWithText("Уведомления").performClick()
        waitForText("Акции и предложения")
        compose.onNodeWithText("Акции и предложения").performClick()
        // Tapping the option must make entry 1 of the stored preferences true for this place.
        compose.waitUntil(TIMEOUT) { app.backend.subscriptions[id]?.get("kofeinya-na-uglu")?.get(1) == true }

        compose.onNodeWithContentDescription("Назад к местам").performClick()
        compose.onNodeWithContentDescription("Закрыть поиск").performClick()
        // Unsubscribing starts from the place's card in the list, through its actions menu and a
        // confirmation dialog.
        compose.onNodeWithContentDescription("Действия с «Кофейня на углу»").performClick()
        compose.onNodeWithText("Отписаться").performClick()
        waitForText("Отписаться от «Кофейня на углу»?")
        seeMessageAfter("Подписка на Кофейня на углу отключена.") {
            // Once the dialog is open, two nodes read "Отписаться"; the last one is tapped.
            compose.onAllNodesWithText("Отписаться").onLast().performClick()
        }
        waitForText("Вы пока не подписаны ни на одно место.")
        // Afterwards the backend holds no subscriptions for the installation.
        assertTrue(app.backend.subscriptions[id].isNullOrEmpty())
    }

    @Test
    fun aRefusedPreferenceSaveOffersRetry() {
        searchAndOpen("Книж", "Книжная лавка")
        compose.onNodeWithText("Подписаться").performClick()
        waitForText("Уведомления")
        val id = installationId()
        // Taking the stored subscription out of the backend makes the next preference save fail;
        // putting it back before Retry lets that save succeed.
        val stored = app.backend.subscriptions.getValue(id).remove("knizhnaya-lavka")!!
        compose.onNodeWithText("Уведомления").performClick()
        waitForText("Важные сообщения")
        compose.onNodeWithText("Важные сообщения").performClick()
        waitForText("Не получилось сохранить настройки уведомлений.")
        app.backend.subscriptions.getValue(id)["knizhnaya-lavka"] = stored
        compose.onNodeWithText("Повторить").performClick()
        // The retried save must make entry 0 false, and the error text must then be gone.
        compose.waitUntil(TIMEOUT) { app.backend.subscriptions.getValue(id)["knizhnaya-lavka"]?.get(0) == false }
        compose.onNodeWithText("Не получилось сохранить настройки уведомлений.").assertDoesNotExist()
    }

    @Test
    fun scannedQrOpensThePlaceAndACancelShowsAMessage() {
        waitForText("Вы пока не подписаны ни на одно место.")
        // A null next code makes the scanner end without a result, which the screen reports as a
        // cancel.
        ShadowGmsBarcodeScanning.nextCode = null
        seeMessageAfter("Сканирование отменено.") {
            compose.onNodeWithContentDescription("Сканировать QR-код").performClick()
        }

        // The scanned code is a subscribe link ending in a place slug, and the app opens that
        // place's card.
        ShadowGmsBarcodeScanning.nextCode = "https://quavinix.app/subscribe/pekarnya-hleb"
        compose.onNodeWithContentDescription("Сканировать QR-код").performClick()
        waitForText("Пекарня «Хлеб»")
        waitForText("Подписаться")
    }

    @Test
    fun reportOfASenderReachesTheBackendAndOffersToUnsubscribe() {
        searchAndOpen("Пекарня", "Пекарня «Хлеб»")
        compose.onNodeWithContentDescription("Ещё").performClick()
        compose.onNodeWithText("Пожаловаться на отправителя").performClick()
        waitForText("Жалоба на отправителя")
        compose.onNodeWithText("Отправить жалобу").performClick()
        waitForText("Выберите одну причину жалобы")
        compose.onNodeWithText("Спам").performClick()
        compose.onNodeWithText("Отправить жалобу").performClick()
        waitForText("Жалоба отправлена")
        // The latest report the backend received must carry the slug and the chosen reason.
        val report = app.backend.reports.values.last()
        assertEquals("pekarnya-hleb", report.getString("business_slug"))
        assertEquals("spam", report.getString("reason"))
        // After a report the card offers to unsubscribe.
        compose.onNodeWithText("Отписаться").assertExists()
    }

    @Test
    fun storyViewerClosesOnCloseMovesOnAfterFiveSecondsAndClosesAfterTheLast() {
        searchAndOpen("Кофейня", "Кофейня на углу")
        // The viewer counts as open while its close button is in the tree.
        val viewerOpen = { compose.onAllNodes(hasContentDescription("Закрыть истории")).fetchSemanticsNodes().isNotEmpty() }
        // Steps the stopped clock one frame per poll until the story's picture is in the tree,
        // that is, until it has loaded.
        fun waitForPicture(title: String) = compose.waitUntil(TIMEOUT) {
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodes(hasContentDescription("Изображение истории «$title»")).fetchSemanticsNodes().isNotEmpty()
        }
        // The test clock stands while the viewer is closed by hand and while a picture loads, so no story runs out meanwhile.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Новый раф").performClick()
        compose.waitUntil(TIMEOUT) { compose.mainClock.advanceTimeByFrame(); viewerOpen() }
        // The viewer is closed by hand first and must disappear.
        compose.onNodeWithContentDescription("Закрыть истории").performClick()
        compose.waitUntil(TIMEOUT) { compose.mainClock.advanceTimeByFrame(); !viewerOpen() }

        compose.onNodeWithText("Новый раф").performClick()
        waitForPicture("Новый раф")
        // Five seconds after the first picture the viewer must have moved to the second story.
        // Once the clock runs freely again, it must close on its own after the last story.
        compose.mainClock.advanceTimeBy(5_000)
        waitForPicture("Завтраки")
        compose.mainClock.autoAdvance = true
        compose.waitUntil(TIMEOUT) { !viewerOpen() }
    }
}

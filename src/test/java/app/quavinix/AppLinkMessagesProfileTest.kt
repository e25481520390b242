package app.quavinix

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.quavinix.notifications.PushPayload
import app.quavinix.notifications.RoomNotificationHistoryStore
import app.quavinix.ui.theme.AppThemeMode
import app.quavinix.ui.theme.ThemePreferenceStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** App links, the Messages tab and the Profile tab, each started the way a user starts the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppLinkMessagesProfileTest {
    private val app = AppUnderTest()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private val context: Application get() = ApplicationProvider.getApplicationContext()

    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun link(slug: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://quavinix.app/subscribe/$slug"), context, MainActivity::class.java)

    @Test
    fun appLinksOpenTheirPlaceAlsoThroughOnNewIntentAndAnUnknownOneShowsItsError() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, link("knizhnaya-lavka")).setup()
        waitForText("Книжная лавка")
        waitForText("Подписаться")

        activity.newIntent(link("pekarnya-hleb"))
        waitForText("Пекарня «Хлеб»")

        activity.newIntent(link("no-such-place"))
        waitForText("Место «no-such-place» не найдено или недоступно.")
        compose.onNodeWithText("Повторить").assertExists()
    }

    @Test
    fun messagesTabGroupsFiltersSearchesAndOpensThePlaceOfAMessage() {
        val store = RoomNotificationHistoryStore.create(context)
        runBlocking(Dispatchers.IO) {
            store.save(PushPayload("promo", "Новый раф", "Попробуйте лавандовый раф.", deliveryId = "m-1"), "Кофейня на углу", "kofeinya-na-uglu")
            store.save(PushPayload("service", "Привезли книги", "Новые поступления на полке у входа.", deliveryId = "m-2"), "Книжная лавка", "knizhnaya-lavka")
        }
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Сообщения").performClick()
        waitForText("Новый раф")
        compose.onNodeWithText("Сегодня").assertExists()
        compose.onNodeWithText("Привезли книги").assertExists()

        compose.onAllNodesWithText("Книжная лавка").onFirst().performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Новый раф")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Все").performClick()

        compose.onNodeWithContentDescription("Поиск по сообщениям").performClick()
        compose.onNode(hasText("Поиск по сообщениям")).performTextInput("лавандовый")
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Привезли книги")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Новый раф").assertExists()
        compose.onNodeWithContentDescription("Закрыть поиск").performClick()
        waitForText("Привезли книги")

        compose.onNodeWithContentDescription("Открыть место «Книжная лавка»").performClick()
        waitForText("Подписаться")
        compose.onNodeWithContentDescription("Назад к сообщениям").performClick()
        waitForText("Привезли книги")
    }

    @Test
    fun profileSavesTheThemeAcrossRecreationAndFollowsPermissionGrants() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Профиль").performClick()
        waitForText("Тёмная")
        compose.onNodeWithText("Тёмная").performClick()
        assertEquals(AppThemeMode.Dark, ThemePreferenceStore(context).load())
        scenario.recreate()
        compose.onNodeWithText("Профиль").performClick()
        waitForText("Тёмная")
        compose.onNode(hasText("Тёмная")).assertIsSelected()

        waitForText("Геолокация: выключена")
        compose.onNodeWithText("Настроить геолокацию").performClick()
        waitForText("Нужна геолокация")
        compose.onNodeWithText("Разрешить").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.action)
            assertEquals(
                listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.toList(),
            )
        }

        shadowOf(context).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
        scenario.recreate()
        compose.onNodeWithText("Профиль").performClick()
        waitForText("Уведомления: включены")
        compose.onNodeWithText("Геолокация: точная, в фоне").assertExists()
        compose.onNodeWithText("Настроить геолокацию").assertDoesNotExist()
    }
}

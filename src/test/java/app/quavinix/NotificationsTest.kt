/*
 * Exercises PushMessagingService and what follows from it, under Robolectric and WorkManager's
 * test driver. A push is saved to the history store, shown, and reported to app.backend, and its
 * pictures are fetched by work tagged notification-image. Taps go through
 * NotificationOpenActivity, a new token registers the installation, and a row left with pending
 * delivery effects is completed at app start. The image downloader's acceptance rules are checked
 * on their own, against canned HTTP responses. The AppUnderTest rule wraps the empty compose rule,
 * and the polling helper idles the main looper so posted work completes.
 */
package app.quavinix

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.quavinix.notifications.NotificationImageDownloadResult
import app.quavinix.notifications.NotificationImageDownloader
import app.quavinix.notifications.NotificationImageHttpClient
import app.quavinix.notifications.NotificationImageHttpResponse
import app.quavinix.notifications.NotificationImageDimensions
import app.quavinix.notifications.NotificationImageUrlPolicy
import app.quavinix.notifications.NotificationOpenActivity
import app.quavinix.notifications.PushMessagingService
import app.quavinix.notifications.PushPayload
import app.quavinix.notifications.RoomNotificationHistoryStore
import app.quavinix.registration.InstallationStore
import com.google.firebase.messaging.RemoteMessage
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push messages, their notifications and pictures, taps, token refresh and delivery recovery. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = AppUnderTest()
    /**
     * Empty, because the one test that needs the UI launches MainActivity itself through
     * ActivityScenario.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private val context: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Both getters read afresh on each access; history blocks on an IO thread while it reads the
     * store.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    private val history get() = runBlocking(Dispatchers.IO) { RoomNotificationHistoryStore.create(context).list() }

    /**
     * Polls every 50 ms and idles the main looper between tries; the inner check call is the
     * standard library one and fails after 30 s.
     */
    private fun eventually(check: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!check()) {
            check(System.currentTimeMillis() < until) { "condition not met in 30 s" }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Builds a data-only message whose Bundle holds each pair as a string extra.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } })

    /** FCM hands messages to the service on a background thread. */
    private fun push(vararg data: Pair<String, String>) {
        // A fresh service instance is set up for every push.
        val service = Robolectric.setupService(PushMessagingService::class.java)
        runBlocking(Dispatchers.IO) { service.onMessageReceived(message(*data)) }
    }

    @Test
    fun pushMessageIsSavedOnceShownReportedAndGetsItsPictures() {
        val delivery = arrayOf(
            "type" to "promo", "title" to "Горячий хлеб", "body" to "Только что из печи.",
            "url" to "https://pekarnya.example/offer", "delivery_id" to "d-1", "broadcast_id" to "b-1",
            "business_name" to "Пекарня «Хлеб»", "business_slug" to "pekarnya-hleb",
            "business_logo_url" to app.backend.imageUrl("logo-pekarnya"),
            "content_image_url" to app.backend.imageUrl("promo-pekarnya"),
        )
        // The history row and the notification are asserted right after push returns; only the
        // shown event is awaited, as it reaches the backend later.
        push(*delivery)
        val row = history.single()
        assertEquals("d-1", row.deliveryId)
        assertEquals("Горячий хлеб", notifications.single().extras.getString(Notification.EXTRA_TITLE))
        eventually { app.backend.notificationEvents.any { it.getString("delivery_id") == "d-1" && it.getString("event_type") == "shown" } }

        // Exactly one picture job is queued. The test driver holds it until its constraints are
        // marked met.
        val work = WorkManager.getInstance(context).getWorkInfosByTag("notification-image").get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        eventually { WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        // After the job, both the logo and the content image are ready, and the image file sits
        // under filesDir/notification-images.
        val pictured = history.single()
        assertEquals("ready", pictured.businessLogoState)
        assertEquals("ready", pictured.imageState)
        assertTrue(File(File(context.filesDir, "notification-images"), pictured.imageFileName!!).isFile)
        // The notification was updated in place, still one, and now carries either messaging or
        // big-picture extras.
        val shown = notifications.single()
        assertTrue(shown.extras.containsKey(Notification.EXTRA_MESSAGES) || shown.extras.containsKey(Notification.EXTRA_PICTURE))

        // A repeat of delivery d-1 and a push without a title both leave the history at one row.
        push(*delivery)
        push("type" to "promo", "body" to "Без заголовка", "delivery_id" to "d-2")
        assertEquals(1, history.size)
    }

    @Test
    fun tapOnTheNotificationReportsOpenedAndOpensItsLink() {
        push(
            "type" to "service", "title" to "Мы открылись", "body" to "Ждём вас.", "url" to "https://kofeinya.example/",
            "delivery_id" to "d-tap", "broadcast_id" to "b-tap", "business_name" to "Кофейня на углу",
        )
        // The saved intent of the notification's content intent is replayed into
        // NotificationOpenActivity; the activity it starts must view the push's URL.
        val tap = shadowOf(notifications.single().contentIntent).savedIntent
        val opener = Robolectric.buildActivity(NotificationOpenActivity::class.java, tap).create().get()
        val opened = shadowOf(opener).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://kofeinya.example/", opened.dataString)
        eventually { app.backend.notificationEvents.any { it.getString("delivery_id") == "d-tap" && it.getString("event_type") == "opened" } }

        push("type" to "service", "title" to "Без ссылки", "body" to "Просто новость.", "delivery_id" to "d-plain", "broadcast_id" to "b-plain")
        val plainTap = shadowOf(notifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "Без ссылки" }.contentIntent).savedIntent
        val plainOpener = Robolectric.buildActivity(NotificationOpenActivity::class.java, plainTap).create().get()
        // A push without a URL opens MainActivity on tap instead.
        assertEquals(MainActivity::class.java.name, shadowOf(plainOpener).nextStartedActivity.component?.className)
    }

    @Test
    fun newTokenRegistersTheInstallation() {
        // onNewToken is called straight on the test thread; the registration is awaited, keyed by
        // installation id with the new token as value.
        Robolectric.setupService(PushMessagingService::class.java).onNewToken("token-refreshed")
        val id = InstallationStore(context).getOrCreateInstallationId()
        eventually { app.backend.registrations[id] == "token-refreshed" }
    }

    @Test
    fun appStartDeliversTheEffectsOfARowLeftPending() {
        val pending = runBlocking(Dispatchers.IO) {
            RoomNotificationHistoryStore.create(context)
                .save(PushPayload("service", "Оставлено", "Ждало доставки.", null, "b-left", "d-left"), "Кофейня на углу", "kofeinya-na-uglu")
        }
        // A saved row starts with its delivery effects pending, so saving alone posts nothing and
        // reports nothing.
        assertTrue(pending.item.deliveryEffectsPending)
        ActivityScenario.launch(MainActivity::class.java)
        // Waiting for the places tab makes sure the app has started before the pending effects are
        // looked for.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Места")).fetchSemanticsNodes().isNotEmpty() }
        eventually { notifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Оставлено" } }
        eventually { app.backend.notificationEvents.any { it.getString("delivery_id") == "d-left" } }
        // Once the notification is posted and the event reported, the row's pending flag must be
        // cleared.
        eventually { !history.single().deliveryEffectsPending }
    }

    /** The downloader's rules, on canned HTTP answers. */
    @Test
    fun imageDownloaderKeepsToTheUrlPolicyTheSizeLimitAndTellsRetryableFailures() {
        // Six body bytes, under the 8-byte limit passed below.
        val jpeg = byteArrayOf(0xff.toByte(), 0xd8.toByte(), 1, 2, 0xff.toByte(), 0xd9.toByte())
        // Each downloader gets a canned client. It throws error when one is given, otherwise it
        // answers with status, content type and body and no redirect. Decoded dimensions are
        // always 1 by 1.
        fun downloader(status: Int, type: String?, body: ByteArray = jpeg, error: IOException? = null) = NotificationImageDownloader(
            NotificationImageUrlPolicy("https://backend.example", false),
            object : NotificationImageHttpClient {
                override fun open(url: String): NotificationImageHttpResponse {
                    error?.let { throw it }
                    return object : NotificationImageHttpResponse {
                        override val statusCode = status
                        override val contentType = type
                        override val redirectLocation: String? = null
                        override fun bodyStream() = ByteArrayInputStream(body)
                        override fun close() = Unit
                    }
                }
            },
            { NotificationImageDimensions(1, 1) },
            8,
        )
        val url = "https://images.example/a.jpg"
        assertTrue(downloader(200, "image/jpeg").download(url) is NotificationImageDownloadResult.Success)
        // Only the scheme differs from the success case, and http is refused for good.
        assertTrue(downloader(200, "image/jpeg").download("http://images.example/a.jpg") is NotificationImageDownloadResult.PermanentFailure)
        // A content type other than image/jpeg is refused, as is a body one byte over the limit.
        assertTrue(downloader(200, "image/png").download(url) is NotificationImageDownloadResult.PermanentFailure)
        assertTrue(downloader(200, "image/jpeg", ByteArray(9)).download(url) is NotificationImageDownloadResult.PermanentFailure)
        assertTrue(downloader(404, "text/plain").download(url) is NotificationImageDownloadResult.PermanentFailure)
        // A 404 is final, while a 503 or an IOException from opening the connection may be
        // retried.
        assertTrue(downloader(503, "text/plain").download(url) is NotificationImageDownloadResult.RetryableFailure)
        assertTrue(downloader(0, null, error = IOException("offline")).download(url) is NotificationImageDownloadResult.RetryableFailure)
    }
}

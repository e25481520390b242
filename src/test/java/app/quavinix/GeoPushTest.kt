/*
 * Drives the geo-push path under Robolectric. Before each test the installation is subscribed to
 * two places. Launching MainActivity syncs their zones and registers geofences through
 * ShadowLocationServices. Delivered geofence transitions then post promo notifications, which the
 * history store records. The enter helper waits until a zone's visit state in the zone database is
 * cleared before it delivers an entry, so each entry starts from outside the zone. Frequency rules
 * are checked on their own, on GeoPushFrequencyStore with an in-memory map and a UTC zone.
 */
package app.quavinix

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.quavinix.geopush.GeoPushFrequencyStore
import app.quavinix.geopush.GeoPushSyncCoordinator
import app.quavinix.geopush.GeoPushZone
import app.quavinix.geopush.GeoPushZoneStore
import app.quavinix.notifications.PushMessagingService
import app.quavinix.notifications.RoomNotificationHistoryStore
import app.quavinix.registration.InstallationStore
import app.quavinix.subscription.SubscribeScreenState
import app.quavinix.subscription.SubscriptionClient
import com.google.android.gms.location.Geofence
import com.google.firebase.messaging.RemoteMessage
import device.ShadowLocationServices
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Zone sync on resume and by push, geofences, promo notifications on entry and their analytics. */
@RunWith(RobolectricTestRunner::class)
class GeoPushTest {
    /**
     * Held as a rule so it wraps every test; its backend field is read at the end for the
     * analytics recorded during the run.
     */
    @get:Rule
    val app = AppUnderTest()

    private val context: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Titles of every notification the shadow manager holds, read afresh on each access, so counts
     * taken later include promos posted since.
     */
    private val promos
        get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE) }

    /**
     * Polls check every 50 ms and idles the main looper between tries so posted main-thread work
     * can run. The two-argument call inside is the standard library check, which throws
     * IllegalStateException once 30 s pass without success.
     */
    private fun eventually(check: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!check()) {
            check(System.currentTimeMillis() < until) { "condition not met in 30 s" }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Before
    fun subscribeToPlacesWithZones() {
        // Geofences are recorded in a shared static map, so it is emptied first; otherwise ids
        // left from an earlier test would break the exact key-set comparison below.
        ShadowLocationServices.geofences.clear()
        // The same installation id is read again later to pick this installation's analytics keys.
        val id = InstallationStore(context).getOrCreateInstallationId()
        val client = SubscriptionClient(BuildConfig.QUAVINIX_BACKEND_BASE_URL)
        // These two subscriptions are what make the sync return the zones zone-kofeinya and
        // zone-pekarnya asserted below.
        client.subscribe(id, SubscribeScreenState("Кофейня на углу", "kofeinya-na-uglu"))
        client.subscribe(id, SubscribeScreenState("Пекарня «Хлеб»", "pekarnya-hleb"))
    }

    /** The exit is handled before the entry is delivered, as when someone walks out and back in. */
    private fun enter(zoneId: String) {
        ShadowLocationServices.deliver(context, Geofence.GEOFENCE_TRANSITION_EXIT, zoneId)
        // Reads the app's SQLite file directly. It passes when the zone has no geopush_visit_state
        // row or its inside column is 0, so the entry below is handled as arriving from outside.
        eventually {
            context.openOrCreateDatabase("quavinix_geopush_zones.db", 0, null).use { db ->
                db.rawQuery("SELECT inside FROM geopush_visit_state WHERE zoneId = ?", arrayOf(zoneId)).use { !it.moveToFirst() || it.getInt(0) == 0 }
            }
        }
        ShadowLocationServices.deliver(context, Geofence.GEOFENCE_TRANSITION_ENTER, zoneId)
    }

    @Test
    fun resumeSyncsZonesRegistersGeofencesAndEntriesPostPromosUnderTheirFrequency() {
        // All three permissions are granted before launch; the no-permission test below shows that
        // without them no geofence is registered.
        shadowOf(context).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Launching the activity is what starts the zone sync. The wait passes only when exactly
        // these two geofence ids, and no others, are registered.
        eventually { ShadowLocationServices.geofences.keys == setOf("zone-kofeinya", "zone-pekarnya") }
        scenario.close()

        enter("zone-kofeinya")
        eventually { promos.count { it == "Вы рядом с кофейней" } == 1 }
        enter("zone-pekarnya")
        eventually { promos.count { it == "Горячий хлеб" } == 1 }
        // The history must hold one row per business slug after the two first entries, besides the
        // two visible notifications.
        val rows = runBlocking(Dispatchers.IO) { RoomNotificationHistoryStore.create(context).list() }
        assertEquals(setOf("kofeinya-na-uglu", "pekarnya-hleb"), rows.map { it.businessSlug }.toSet())

        enter("zone-pekarnya")
        // Ends on a second bakery promo or on any third notification, so whatever is shown, the
        // history check below decides the outcome rather than a timeout.
        eventually { promos.count { it == "Горячий хлеб" } == 2 || promos.size > 2 }
        enter("zone-kofeinya")
        // A suppressed promo leaves nothing to wait for, so the test sleeps a fixed 500 ms and
        // idles the main looper before counting café rows in the history; that count must still be
        // 1.
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, runBlocking(Dispatchers.IO) {
            RoomNotificationHistoryStore.create(context).list().count { it.title == "Вы рядом с кофейней" }
        })

        // A data-only message of type geopush_sync, handed to the service on an IO thread as
        // delivery from a background thread would be.
        val sync = RemoteMessage(Bundle().apply { putString("type", "geopush_sync") })
        val service = Robolectric.setupService(PushMessagingService::class.java)
        runBlocking(Dispatchers.IO) { service.onMessageReceived(sync) }
        val id = InstallationStore(context).getOrCreateInstallationId()
        // Analytics keys start with the installation id, a number and a bar. The wait needs any
        // 101 key; exactly one 102 key must then exist, holding 2.
        eventually { app.backend.analytics.keys.any { it.startsWith("$id|101|") } }
        assertEquals(2, app.backend.analytics.entries.single { it.key.startsWith("$id|102|") }.value)
    }

    @Test
    fun withoutLocationPermissionsNothingIsRegistered() {
        // Launch and close run without granting any permission, then a sync is run directly.
        ActivityScenario.launch(MainActivity::class.java).close()
        runBlocking(Dispatchers.IO) { GeoPushSyncCoordinator(context).sync() }
        assertTrue(ShadowLocationServices.geofences.isEmpty())
        // Both zones are still stored, so the missing permissions stop only the geofence
        // registration, not the sync itself.
        val stored = runBlocking(Dispatchers.IO) { GeoPushZoneStore.create(context).listActiveZones() }
        assertEquals(2, stored.size)
    }

    @Test
    fun aFailedSyncKeepsTheStoredZones() {
        runBlocking(Dispatchers.IO) {
            // The first sync stores the zones. The second points at a local port where nothing
            // answers and fails; the stored count must stay at 2.
            GeoPushSyncCoordinator(context).sync()
            GeoPushSyncCoordinator(context, backendBaseUrl = "https://localhost:1").sync()
        }
        assertEquals(2, runBlocking(Dispatchers.IO) { GeoPushZoneStore.create(context).listActiveZones() }.size)
    }

    @Test
    fun frequencyAllowsEveryTimeAlwaysOnceByContentDailyPerDayWeeklyPerWeek() {
        val shown = mutableMapOf<String, Long>()
        // Reads and writes go to the map through the two lambdas. With UTC as the zone, day and
        // week boundaries fall at UTC midnight.
        val store = GeoPushFrequencyStore({ shown[it] }, { key, at -> shown[key] = at }, ZoneId.of("UTC"))
        // The id carries the frequency, so each rule keeps its own shown record. The hash defaults
        // to h1 and can be changed to model new content.
        fun zone(frequency: String, hash: String = "h1") =
            GeoPushZone("z-$frequency", 1, "slug", "Место", 0.0, 0.0, 100, hash, frequency, "t", "b", null, "active", "")
        val monday = 1_765_152_000_000L // 2025-12-08 00:00 UTC, a Monday
        val day = 86_400_000L
        // Every zone is recorded as shown at midnight, so here a 24-hour rule and a calendar-day
        // rule give the same answers.
        listOf("every_time", "once", "daily", "weekly").forEach { store.recordShown(zone(it), monday) }

        assertTrue(store.canShow(zone("every_time"), monday))
        assertFalse(store.canShow(zone("once"), monday + 30 * day))
        // Same zone with hash h2 is allowed at once: "once" is keyed by content as well as by
        // zone.
        assertTrue(store.canShow(zone("once", hash = "h2"), monday))
        // monday + day - 1 is the last millisecond of the recorded day, so it is refused; one
        // millisecond later it is allowed.
        assertFalse(store.canShow(zone("daily"), monday + day - 1))
        assertTrue(store.canShow(zone("daily"), monday + day))
        // Six days on is still the recorded week; seven days on is the next Monday and is allowed.
        assertFalse(store.canShow(zone("weekly"), monday + 6 * day))
        assertTrue(store.canShow(zone("weekly"), monday + 7 * day))
    }
}

/*
 * Checks deduplication in RoomNotificationHistoryStore. On save the delivery id is trimmed and the
 * business slug trimmed and lowercased. A repeated delivery id returns the existing row with
 * created false, and blank ids never match one another.
 */
package app.quavinix

import androidx.test.core.app.ApplicationProvider
import app.quavinix.notifications.PushPayload
import app.quavinix.notifications.RoomNotificationHistoryStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationHistoryStoreTest {
    @Test
    fun sameDeliveryIdIsStoredOnceAndBlankIdsNeverDeduplicate() = runBlocking(Dispatchers.IO) {
        val store = RoomNotificationHistoryStore.create(ApplicationProvider.getApplicationContext())
        val payload = PushPayload("promo", "Скидка", "Сегодня −20%", null, "b-1", " d-1 ")
        val first = store.save(payload, "Кофейня", " Kofeinya ")
        val again = store.save(payload, "Кофейня", "kofeinya")
        assertTrue(first.created)
        assertFalse(again.created)
        assertEquals(first.item.id, again.item.id)
        assertEquals("kofeinya", first.item.businessSlug)
        assertEquals("d-1", first.item.deliveryId)

        val blank = payload.copy(deliveryId = " ")
        // Both saves with a blank id create rows. With the first, deduplicated payload, that gives
        // the three rows counted next.
        assertTrue(store.save(blank, null, null).created)
        assertTrue(store.save(blank, null, null).created)
        assertEquals(3, store.list().size)
        // An uppercase query still finds the one slugged row, so the lookup ignores case; the
        // blank rows have no slug.
        assertEquals(1, store.listByBusinessSlug("KOFEINYA").size)
    }
}

/*
 * Plain JVM checks, with no Robolectric runner, of StoryPlayback's timing and
 * DevicePermissionState's labels and flags.
 */
package app.quavinix

import app.quavinix.subscription.StoryPause
import app.quavinix.subscription.StoryPlayback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Plain rules the screens rest on: story playback and the permission states. */
class RulesTest {
    @Test
    fun storyPlaybackRunsOnlyWhenReadyAndUnpausedAndClosesAfterTheLast() {
        var playback = StoryPlayback(count = 2, index = 0)
        // Before imageReady, time does not move the playback at all.
        assertEquals(playback, playback.advanceBy(5_000))
        playback = playback.imageReady().pause(StoryPause.Hold, true)
        assertTrue(playback.paused)
        assertEquals(playback, playback.advanceBy(5_000))
        // After the hold is released, 4_999 ms keeps story 0 and one more millisecond moves to
        // story 1, so each story lasts 5_000 ms.
        playback = playback.pause(StoryPause.Hold, false).advanceBy(4_999)
        assertEquals(0, playback.index)
        playback = playback.advanceBy(1)
        assertEquals(1, playback.index)
        // A story that has just become current does not run until its own image is ready.
        assertFalse(playback.running)
        assertEquals(0, playback.previous().index)
        // Running the last story for its full 5_000 ms closes the viewer.
        assertTrue(playback.imageReady().advanceBy(5_000).closed)
    }

    @Test
    fun permissionStateLabelsAndGeoReadiness() {
        val none = DevicePermissionState(precise = false, approximate = false, background = false, notifications = false)
        assertEquals("Геолокация: выключена", none.locationLabel)
        assertFalse(none.foregroundLocationGranted)
        // Approximate location, even with background access, counts as foreground access but not
        // as geo-ready.
        val approximate = none.copy(approximate = true, background = true)
        assertEquals("Геолокация: приблизительная", approximate.locationLabel)
        assertTrue(approximate.foregroundLocationGranted)
        assertFalse(approximate.geoReady)
        val foreground = none.copy(precise = true)
        assertEquals("Геолокация: точная, только в приложении", foreground.locationLabel)
        assertFalse(foreground.geoReady)
        // Geo-ready needs both precise location and background access.
        val background = foreground.copy(background = true)
        assertEquals("Геолокация: точная, в фоне", background.locationLabel)
        assertTrue(background.geoReady && background.backgroundLocationGranted)
    }
}

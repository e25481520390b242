/*
 * Immutable story viewer state (position, timer and pause reasons), with each method returning a
 * changed copy. Time from advanceBy counts only while the image is ready, nothing pauses and the
 * viewer is open; reaching the duration advances, closing after the last story.
 */
package app.quavinix.subscription

internal const val StoryDurationMillis = 5_000L

internal data class StoryPlayback(
    val count: Int,
    val index: Int,
    val closed: Boolean = false,
    private val elapsedMillis: Long = 0L,
    private val ready: Boolean = false,
    private val pauses: Set<StoryPause> = emptySet()
) {
    init {
        // Rejects an empty sequence or an out-of-range index.
        require(count > 0 && index in 0 until count)
    }

    val progress: Float get() = elapsedMillis / StoryDurationMillis.toFloat()
    val running: Boolean get() = ready && pauses.isEmpty() && !closed
    val manuallyPaused: Boolean get() = StoryPause.Manual in pauses
    val paused: Boolean get() = pauses.isNotEmpty()

    fun imageReady(): StoryPlayback = copy(ready = true)

    fun pause(reason: StoryPause, paused: Boolean): StoryPlayback =
        copy(pauses = if (paused) pauses + reason else pauses - reason)

    fun next(): StoryPlayback = if (index == count - 1) copy(closed = true)
    else copy(index = index + 1, elapsedMillis = 0L, ready = false)

    // Restarting the first story keeps its already-loaded image ready.
    fun previous(): StoryPlayback = copy(
        index = (index - 1).coerceAtLeast(0),
        elapsedMillis = 0L,
        ready = index == 0 && ready
    )

    fun advanceBy(millis: Long): StoryPlayback {
        if (!running) return this
        // Each step is capped at one duration, so a 12000 ms gap from 1000 elapsed adds only 5000
        // and advances once.
        val updated = elapsedMillis + millis.coerceIn(0L, StoryDurationMillis)
        return if (updated < StoryDurationMillis) copy(elapsedMillis = updated) else next()
    }
}

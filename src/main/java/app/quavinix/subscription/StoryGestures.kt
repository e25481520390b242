/*
 * Turns raw touches on a story screen into hold, previous, next and dismiss callbacks. Each
 * gesture reports hold(true) on first touch and tracks that pointer until it lifts. It then picks
 * at most one action from the total offset and duration, and reports hold(false) in every case.
 */
package app.quavinix.subscription

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.abs

@Composable
fun Modifier.storyGestures(
    onHold: (Boolean) -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onDismiss: () -> Unit,
): Modifier {
    // Callbacks are read through updated state, so the handler below, keyed on Unit, is never
    // restarted when they change.
    val hold by rememberUpdatedState(onHold)
    val previous by rememberUpdatedState(onPrevious)
    val next by rememberUpdatedState(onNext)
    val dismiss by rememberUpdatedState(onDismiss)
    return pointerInput(Unit) {
        awaitEachGesture {
            val down = awaitFirstDown()
            down.consume()
            // Any press pauses at once, even one that ends as a tap.
            hold(true)
            try {
                var accumulatedDrag = Offset.Zero
                var isMultiTouch = false
                var elapsed = 0L
                while (true) {
                    var event = awaitPointerEvent()
                    val change = event.changes.firstOrNull { it.id == down.id }
                    // Cancels if the tracked pointer is gone, a second pointer appears, or another
                    // handler consumed the change.
                    if (
                        change == null ||
                        event.changes.size != 1 ||
                        change.isConsumed
                    ) {
                        isMultiTouch = true
                        // Gesture is cancelled; wait until every pointer is lifted.
                        while (event.changes.any { it.pressed }) {
                            event = awaitPointerEvent()
                        }
                        break
                    }
                    // Measured from the down position, so this is total displacement, not a
                    // per-event delta.
                    accumulatedDrag = change.position - down.position
                    elapsed = change.uptimeMillis - down.uptimeMillis
                    val pressed = change.pressed
                    change.consume()
                    if (!pressed) {
                        break
                    }
                }
                if (!isMultiTouch) {
                    when {
                        // Only downward drags dismiss: more than 72 dp down and more vertical than
                        // horizontal.
                        accumulatedDrag.y > 72.dp.toPx() && abs(accumulatedDrag.y) > abs(accumulatedDrag.x) -> dismiss()
                        // Left swipe goes next, right goes previous; for example, a drag of (-60,
                        // 20) dp goes next.
                        abs(accumulatedDrag.x) > 48.dp.toPx() && abs(accumulatedDrag.x) > abs(accumulatedDrag.y) -> if (accumulatedDrag.x < 0f) next() else previous()
                        // Taps in the left third go previous; for example, x=250 on a 900 px
                        // width. Longer presses fire nothing.
                        accumulatedDrag.getDistance() <= viewConfiguration.touchSlop && elapsed < viewConfiguration.longPressTimeoutMillis -> if (down.position.x < size.width / 3f) {
                            previous()
                        } else {
                            next()
                        }
                    }
                }
            } finally {
                // Runs on lift, cancellation or coroutine cancellation, so the pause always ends.
                hold(false)
            }
        }
    }
}

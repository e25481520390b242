/*
 * Draws a white play or pause icon for a story, choosing it only from manuallyPaused in the shared
 * playback state.
 */
package app.quavinix.subscription

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import app.quavinix.R

@Composable
internal fun PlaybackIcon(
    playback: MutableState<StoryPlayback>,
) {
    // Reading playback.value here makes the icon recompose when the state changes. Play shows only
    // while manuallyPaused is set; every other state shows pause.
    if (playback.value.manuallyPaused) {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = "Продолжить просмотр",
            tint = Color.White,
        )
    } else {
        Icon(
            painter = painterResource(R.drawable.ic_pause),
            contentDescription = "Приостановить просмотр",
            tint = Color.White,
        )
    }
}

/*
 * Shows a full-screen dialog that plays a place's stories one image at a time, with progress bars,
 * a header, pause and close buttons, and tap and hold gestures. A single StoryPlayback value in
 * Compose state is shared by everything: lifecycle events, touch-exploration changes, image
 * readiness, a per-frame clock, buttons and gestures each replace it with the result of one of its
 * methods. The UI reads index, progress and the paused flags back from it, and its closed flag
 * triggers onDismiss. The current story's image comes from rememberPlaceImage, and while it is
 * loading or has failed a spinner or a retry button appears instead of the photo.
 */
package app.quavinix.subscription

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.os.Build
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.quavinix.ui.PlaceAvatar
import app.quavinix.ui.PlaceImageState
import app.quavinix.ui.rememberPlaceImage
import androidx.compose.runtime.withFrameNanos

/**
 * Amber accent for the active progress segment and the retry button text.
 */
private val StoryAmber = Color(0xFFE18A10)

/**
 * Reads stories[playback.value.index] directly, so stories must be non-empty and the playback
 * index must stay within its bounds; startIndex is handed to StoryPlayback as the first position.
 */
@Composable
fun PlaceStoryViewer(
    stories: List<PlaceStory>,
    startIndex: Int,
    businessName: String,
    businessLogo: PlaceImage?,
    onDismiss: () -> Unit
) {
    // Keyed on stories and startIndex, so a new list or start position builds a fresh playback and
    // drops the old progress and pause state, while plain recompositions keep it.
    val playback = remember(stories, startIndex) { mutableStateOf(StoryPlayback(stories.size, startIndex)) }
    val story = stories[playback.value.index]
    // Resets to 0 whenever the current story's image changes; the Retry button increments it and
    // rememberPlaceImage receives it as retryKey.
    var retryKey by remember(story.image) { mutableIntStateOf(0) }
    val imageState = rememberPlaceImage(story.image, requestedWidth = 1080, requestedHeight = 1920, retryKey = retryKey)
    // The closed effect below calls through this holder, so it always uses the latest onDismiss
    // without relaunching when the caller passes a new lambda.
    val currentOnDismiss = rememberUpdatedState(onDismiss)
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    // Seeded once from the system setting; the listener registered below keeps it current.
    val touchExploration = remember { mutableStateOf(accessibilityManager.isTouchExplorationEnabled) }

    // Keyed on playback too, so a restarted playback (new stories) gets the observer and the
    // current pause state instead of the replaced one.
    DisposableEffect(lifecycleOwner, playback) {
        // Every lifecycle event recomputes the Background pause from the owner's state: anything
        // below RESUMED, such as STARTED after ON_PAUSE, sets it, and reaching RESUMED clears it.
        val observer = LifecycleEventObserver { _, _ ->
            playback.value = playback.value.pause(
                StoryPause.Background,
                !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            )
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Also applies the Background pause from the current state straight away, so a viewer
        // opened while the owner is not resumed starts paused.
        playback.value = playback.value.pause(
            StoryPause.Background,
            !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        )
        // Runs when the owner or playback holder changes or the viewer leaves composition, so no
        // observer keeps writing into a replaced playback.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    DisposableEffect(accessibilityManager) {
        // Copies the system flag into state, which recomposes and relaunches the Accessibility
        // pause effect below.
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { enabled ->
            touchExploration.value = enabled
        }
        accessibilityManager.addTouchExplorationStateChangeListener(listener)
        onDispose { accessibilityManager.removeTouchExplorationStateChangeListener(listener) }
    }
    val accessibilityActive = touchExploration.value
    // Sets the Accessibility pause reason to whether touch exploration is on; relaunches when that
    // flag flips or a new playback holder is created.
    LaunchedEffect(accessibilityActive, playback) {
        playback.value = playback.value.pause(StoryPause.Accessibility, accessibilityActive)
    }
    val storyIndex = playback.value.index
    // Keyed on the index too, so moving to another story whose image state object is unchanged
    // still reports readiness; imageReady is called only for a Ready state.
    LaunchedEffect(imageState, storyIndex) {
        if (imageState is PlaceImageState.Ready) {
            playback.value = playback.value.imageReady()
        }
    }
    LaunchedEffect(playback.value.closed) {
        if (playback.value.closed) currentOnDismiss.value()
    }
    // Frame clock that restarts whenever running flips or the index changes, and does nothing
    // while not running.
    LaunchedEffect(playback.value.running, storyIndex) {
        if (!playback.value.running) return@LaunchedEffect
        // The first frame only sets the baseline, so the first step measures a real frame
        // interval.
        var previous = withFrameNanos { it }
        var remainder = 0L
        // Re-reads playback.value every frame, so a pause set from any other path ends the loop on
        // the next frame.
        while (playback.value.running) {
            val frame = withFrameNanos { it }
            // Example: frames at 0 and 16_700_000 ns give advanceBy(16) with 700_000 ns carried;
            // the next frame at 33_400_000 gives 17_400_000 ns, so advanceBy(17) with 400_000
            // left, 33 ms credited in total.
            val elapsed = remainder + frame - previous
            playback.value = playback.value.advanceBy(elapsed / 1_000_000L)
            // Sub-millisecond remainder is carried over to the next frame
            remainder = elapsed % 1_000_000L
            previous = frame
        }
    }

    // With decorFitsSystemWindows false the content draws behind the system bars and pads itself
    // with safe-drawing insets below.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(decorFitsSystemWindows = false)
    ) {
        val view = LocalView.current
        DisposableEffect(view) {
            // The Compose dialog's view sits inside a DialogWindowProvider; its window is
            // stretched to full screen because dialog windows are not full-screen by default.
            val window = (view.parent as DialogWindowProvider).window
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.statusBarColor = AndroidColor.BLACK
            window.navigationBarColor = AndroidColor.BLACK
            // These contrast setters exist only from API 29, hence the version check.
            if (Build.VERSION.SDK_INT >= 29) {
                window.isStatusBarContrastEnforced = false
                window.isNavigationBarContrastEnforced = false
            }
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
            // Hides the navigation bar; a swipe shows it temporarily.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.navigationBars())
            onDispose { }
        }
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xFF10120F))
                .testTag("story-viewer")
                .semantics {
                    // The pane title is announced by accessibility services when the dialog
                    // appears and includes the business name.
                    paneTitle = "Истории места «$businessName»"
                }
        ) {
            // The photo is drawn only once Ready; until then only the dark background and overlays
            // show.
            if (imageState is PlaceImageState.Ready) {
                StoryPhoto(imageState.bitmap, story.title)
            }

            // Scrim darkening the top and bottom so the white header and progress bars stay
            // readable, leaving the band from 40% to 65% of the height clear.
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Black.copy(alpha = .75f),
                            .18f to Color.Black.copy(alpha = .60f),
                            .40f to Color.Transparent,
                            .65f to Color.Transparent,
                            .82f to Color.Black.copy(alpha = .50f),
                            1f to Color.Black.copy(alpha = .85f)
                        )
                    )
            )

            Column(Modifier.fillMaxSize()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                ) {
                    StoryProgress(playback.value)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, top = 8.dp, end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        PlaceAvatar(businessName, businessLogo, Modifier.size(36.dp))
                        Column(Modifier.weight(1f).padding(start = 10.dp)) {
                            Text(businessName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(story.title, color = Color.White.copy(alpha = .80f), fontSize = 12.sp, lineHeight = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                        // Flips only the Manual reason via manuallyPaused, while the icon and its
                        // label follow the combined paused flag.
                        IconButton(onClick = { playback.value = playback.value.pause(StoryPause.Manual, !playback.value.manuallyPaused) }) {
                            Icon(
                                if (playback.value.paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                                when {
                                    playback.value.paused -> "Продолжить историю"
                                    else -> "Пауза истории"
                                },
                                tint = Color.White
                            )
                        }
                        IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, "Закрыть истории", tint = Color.White) }
                    }
                }

                // Fills the height left under the header; holding sets the Hold pause, and taps
                // move between stories through the playback.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .testTag("story-gesture-surface")
                        .storyGestures(
                            onHold = { hold -> playback.value = playback.value.pause(StoryPause.Hold, hold) },
                            onPrevious = { playback.value = playback.value.previous() },
                            onNext = { playback.value = playback.value.next() },
                            onDismiss = onDismiss
                        )
                ) {
                    // Invisible accessibility targets split 1:2, so the left third offers previous
                    // and the right two thirds offer next.
                    Row(Modifier.matchParentSize(), verticalAlignment = Alignment.Top) {
                        StoryNavigation("Предыдущая история", Modifier.weight(1f), onClick = { playback.value = playback.value.previous() })
                        StoryNavigation("Следующая история", Modifier.weight(2f), onClick = { playback.value = playback.value.next() })
                    }
                    when (imageState) {
                        PlaceImageState.Loading -> CircularProgressIndicator(
                            Modifier
                                .align(Alignment.Center)
                                .size(28.dp)
                                .semantics { contentDescription = "Загрузка истории" },
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                        PlaceImageState.Error -> Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("Не удалось загрузить фото", color = Color.White, style = MaterialTheme.typography.bodyLarge)
                            TextButton(
                                onClick = { retryKey++ },
                                colors = ButtonDefaults.textButtonColors(contentColor = StoryAmber)
                            ) { Text("Повторить") }
                        }
                        is PlaceImageState.Ready -> Unit
                    }
                }
            }
        }
    }
}

@Composable
private fun StoryProgress(playback: StoryPlayback) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .semantics {
                // Index is 0-based, so it is shown plus one.
                contentDescription = "История ${playback.index + 1} из ${playback.count}"
            },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        repeat(playback.count) { index ->
            val value = when {
                index < playback.index -> 1f
                index == playback.index -> playback.progress
                else -> 0f
            }
            Box(
                Modifier
                    .weight(1f)
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color.White.copy(alpha = .30f))
                    .semantics {
                        progressBarRangeInfo = ProgressBarRangeInfo(value, 0f..1f)
                    }
            ) {
                // The fill width is the segment's fraction; the active segment is amber and
                // completed ones white.
                Box(Modifier.fillMaxWidth(value).fillMaxHeight().background(if (index == playback.index) StoryAmber else Color.White))
            }
        }
    }
}

@Composable
private fun StoryNavigation(label: String, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .fillMaxHeight()
            .semantics {
                contentDescription = label
                role = Role.Button
                onClick { onClick(); true }
            }
    )
}

@Composable
private fun BoxScope.StoryPhoto(bitmap: ImageBitmap, title: String) {
    // Tiny downscaled copy used as the blurred backdrop
    val blurred = remember(bitmap) {
        // Scales the longer side to 24 px: a 1080×1920 bitmap gives scale 0.0125 and a 13×24 copy;
        // coerceAtLeast(1) keeps a very thin image from reaching a zero dimension, which
        // createScaledBitmap rejects.
        val scale = 24f / maxOf(bitmap.width, bitmap.height)
        Bitmap.createScaledBitmap(
            bitmap.asAndroidBitmap(),
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true
        ).asImageBitmap()
    }
    // The tiny copy is cropped to fill the screen, blurred, then dimmed by the 25% black layer.
    Image(blurred, null, Modifier.matchParentSize().blur(28.dp), contentScale = ContentScale.Crop)
    Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = .25f)))
    // Portrait images are cropped to fill the screen; landscape or square ones are fitted whole
    // over the blurred backdrop.
    Image(
        bitmap,
        "Изображение истории «$title»",
        Modifier.fillMaxSize(),
        contentScale = if (bitmap.height > bitmap.width) ContentScale.Crop else ContentScale.Fit
    )
}

/*
 * Shows a place as a circular avatar: the name's first letter, with the place image drawn over it
 * once the image has loaded. PlaceImageView draws a bitmap only when rememberPlaceImage reports
 * Ready. rememberPlaceImage runs loadProfileImage on the IO dispatcher and restarts it whenever an
 * input or the retry key changes. loadProfileImage checks the URL against the backend policy and
 * reuses a cached file when one decodes. Otherwise it downloads the image, accepts it only if it
 * matches the image metadata, stores it in the notification image cache, decodes it and then
 * prunes that cache.
 */
package app.quavinix.ui

import app.quavinix.BuildConfig
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.quavinix.notifications.NotificationImageDownloadResult
import app.quavinix.notifications.NotificationImageDownloader
import app.quavinix.notifications.NotificationImageFiles
import app.quavinix.notifications.NotificationImageUrlPolicy
import app.quavinix.notifications.RoomNotificationHistoryStore
import app.quavinix.notifications.decodeSampledBitmap
import app.quavinix.subscription.PlaceImage
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun PlaceAvatar(
    name: String,
    image: PlaceImage?,
    modifier: Modifier = Modifier.size(72.dp),
    style: TextStyle = MaterialTheme.typography.titleLarge,
) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .testTag("place-avatar"),
        contentAlignment = Alignment.Center,
    ) {
        // The letter is drawn first, so the image covers it once ready; while loading or after an
        // error only the letter shows. An empty name gives empty text.
        Text(
            text = name.take(1).uppercase(Locale.ROOT),
            style = style,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Decoding is sampled for a 256×256 target, which is smaller than the 960×480 default.
        PlaceImageView(
            image = image,
            contentDescription = "Логотип места «$name»",
            modifier = Modifier.fillMaxSize(),
            requestedWidth = 256,
            requestedHeight = 256,
        )
    }
}

@Composable
internal fun PlaceImageView(
    image: PlaceImage?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    requestedWidth: Int = 960,
    requestedHeight: Int = 480,
    scale: ContentScale = ContentScale.Crop,
) {
    val state = rememberPlaceImage(
        image = image,
        requestedWidth = requestedWidth,
        requestedHeight = requestedHeight,
    )
    // Loading and Error draw nothing here, so the caller's background or content stays visible.
    if (state is PlaceImageState.Ready) {
        Image(
            bitmap = state.bitmap,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = scale,
        )
    }
}

@Composable
internal fun rememberPlaceImage(
    image: PlaceImage?,
    requestedWidth: Int,
    requestedHeight: Int,
    rotationQuarterTurns: Int = 0,
    retryKey: Int = 0,
): PlaceImageState {
    val context = LocalContext.current.applicationContext
    // Keyed on the same values as the effect, so any change resets the state to Loading before the
    // new load starts.
    val state = remember(image, requestedWidth, requestedHeight, rotationQuarterTurns, retryKey) {
        mutableStateOf<PlaceImageState>(PlaceImageState.Loading)
    }
    LaunchedEffect(image, requestedWidth, requestedHeight, rotationQuarterTurns, retryKey) {
        // A null image becomes Error at once. A load that throws, or returns null, also ends as
        // Error.
        state.value = image?.let {
            withContext(Dispatchers.IO) {
                try {
                    loadProfileImage(context, it, requestedWidth, requestedHeight)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
        }?.let { PlaceImageState.Ready(it) } ?: PlaceImageState.Error
    }
    return state.value
}

private fun loadProfileImage(
    context: Context,
    logo: PlaceImage,
    requestedWidth: Int,
    requestedHeight: Int,
): ImageBitmap? {
    val policy = NotificationImageUrlPolicy(BuildConfig.QUAVINIX_BACKEND_BASE_URL, allowConfiguredHttp = true)
    // A URL the policy rejects is never fetched and yields null.
    if (!policy.isAllowed(logo.url)) return null
    val files = NotificationImageFiles(context)
    // The cache key includes both id and URL, so a new URL for the same place maps to a different
    // file.
    val eventId = "place-profile:${logo.id}:${logo.url}"
    val fileName = NotificationImageFiles.fileNameFor(eventId)
    // A cached file is reused only if it is within the size cap and decodes. Its modification time
    // is then refreshed; any other cached file is deleted before downloading again.
    files.fileForName(fileName)?.takeIf(File::isFile)?.let { file ->
        if (file.length() <= NotificationImageDownloader.MAX_IMAGE_BYTES) {
            decodeSampledBitmap(file, requestedWidth, requestedHeight)?.let { bitmap ->
                file.setLastModified(System.currentTimeMillis())
                return bitmap.asImageBitmap()
            }
        }
        files.delete(fileName)
    }

    val outcome = NotificationImageDownloader(policy)
        .download(logo.url)
    val downloaded = (outcome as? NotificationImageDownloadResult.Success)?.image ?: return null
    // Width, height and byte count must all equal the metadata. For example, 512×512 with 40000
    // bytes against metadata of 40001 bytes is discarded and not cached.
    if (downloaded.width != logo.width || downloaded.height != logo.height || downloaded.bytes.size != logo.byteSize) {
        return null
    }
    val stored = files.write(eventId, downloaded.bytes)
    val file = files.fileForName(stored.fileName) ?: return null
    val bitmap = decodeSampledBitmap(
        file = file,
        requestedWidth = requestedWidth,
        requestedHeight = requestedHeight,
    )?.asImageBitmap()
    // Pruning runs after the new file is written, with the notification history store passed in.
    files.prune(RoomNotificationHistoryStore.create(context))
    return bitmap
}

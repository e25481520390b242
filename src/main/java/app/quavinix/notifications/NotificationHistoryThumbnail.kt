/*
 * Shows a cropped, rounded thumbnail of a history item's stored image and loads it off the main
 * thread. The file is found by name, decoded at reduced size through decodeSampledBitmap, and held
 * in remembered state keyed by item id and file name. A successful load records an access time in
 * the history store, while a missing or undecodable file is marked as pruned there instead.
 */
package app.quavinix.notifications

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Thumbnail of the local copy of a delivered image.
 *
 * The bitmap is decoded with the largest power-of-two sample size that still fills the
 * requested size. A missing or undecodable file is marked as pruned in the history store.
 */
@Composable
fun NotificationHistoryThumbnail(
    item: NotificationHistoryItem,
    modifier: Modifier = Modifier,
    height: Dp = 160.dp,
) {
    if (item.imageState != "ready" || item.imageFileName == null) return
    val appContext = LocalContext.current.applicationContext
    // Keyed the same way as the effect below, so a different item or file starts from null and
    // shows nothing until its own decode finishes.
    val bitmapState = remember(item.id, item.imageFileName) { mutableStateOf<ImageBitmap?>(null) }

    LaunchedEffect(item.id, item.imageFileName) {
        bitmapState.value = withContext(Dispatchers.IO) {
            val files = NotificationImageFiles(appContext)
            val store = RoomNotificationHistoryStore.create(appContext)
            val file = files.fileForName(item.imageFileName)
            when {
                // With no file on disk, only the store entry is marked as pruned because there is
                // nothing to delete.
                file == null || !file.isFile -> {
                    store.markImagePruned(item.id, NotificationImageRole.CONTENT_MEDIA)
                    null
                }

                else -> decodeSampledBitmap(
                    file = file,
                    requestedWidth = 960,
                    requestedHeight = 480,
                )?.also {
                    // Runs only after a successful decode and stamps the image's last access time.
                    store.touchImage(
                        item.id,
                        NotificationImageRole.CONTENT_MEDIA,
                        System.currentTimeMillis(),
                    )
                }?.asImageBitmap() ?: run {
                    // Reached when the file exists but decoding returns null, so the unreadable
                    // file is deleted before the entry is marked as pruned.
                    files.delete(item.imageFileName)
                    store.markImagePruned(item.id, NotificationImageRole.CONTENT_MEDIA)
                    null
                }
            }
        }
    }

    bitmapState.value?.let { bitmap ->
        Image(
            bitmap = bitmap,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = modifier
                .fillMaxWidth()
                .height(height)
                .clip(RoundedCornerShape(16.dp)),
        )
    }
}

fun decodeSampledBitmap(file: File, requestedWidth: Int, requestedHeight: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    // A bounds-only decode leaves non-positive sizes when the file is not a readable image, so
    // null is returned without a full decode.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sampleSize = 1
    // Doubles while halving once more still meets both requested sides. With 4000x3000 and 960x480
    // it steps 1, 2, 4 and stops at 4, since 4000/8 = 500 is below 960.
    while (bounds.outWidth / (sampleSize * 2) >= requestedWidth && bounds.outHeight / (sampleSize * 2) >= requestedHeight) {
        sampleSize *= 2
    }
    return BitmapFactory.decodeFile(
        file.absolutePath,
        BitmapFactory.Options().apply { inSampleSize = sampleSize },
    )
}

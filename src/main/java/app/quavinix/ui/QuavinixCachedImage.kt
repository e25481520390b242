/*
 * Draws one stored image of a notification history item, either its business logo or its main
 * image, cropped to the modifier's bounds. The role selects both the file name and the state
 * string, and nothing is drawn unless that state is "ready" and a name exists. A keyed effect
 * reads and decodes the file on the IO dispatcher. Missing or undecodable files are marked pruned
 * in the history store, and successful loads are stamped through touchImage.
 */
package app.quavinix.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext

import app.quavinix.notifications.NotificationHistoryItem
import app.quavinix.notifications.NotificationImageFiles
import app.quavinix.notifications.NotificationImageRole
import app.quavinix.notifications.RoomNotificationHistoryStore
import app.quavinix.notifications.decodeSampledBitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun QuavinixCachedImage(
    item: NotificationHistoryItem,
    role: NotificationImageRole,
    modifier: Modifier = Modifier,
    requestedWidth: Int = 960,
    requestedHeight: Int = 480,
) {
    // Every role other than BUSINESS_LOGO uses the main image fields.
    val imageFileName = if (role == NotificationImageRole.BUSINESS_LOGO) {
        item.businessLogoFileName
    } else {
        item.imageFileName
    }
    val imageState = if (role == NotificationImageRole.BUSINESS_LOGO) item.businessLogoState else item.imageState
    if (imageState != "ready" || imageFileName == null) return
    val context = LocalContext.current.applicationContext
    // Keyed without the requested size, so resizing reloads the image but does not clear the one
    // already shown.
    val bitmap = remember(item.id, role, imageFileName) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(item.id, role, imageFileName, requestedWidth, requestedHeight) {
        bitmap.value = withContext(Dispatchers.IO) {
            val files = NotificationImageFiles(context)
            val store = RoomNotificationHistoryStore.create(context)
            val file = files.fileForName(imageFileName)
            if (file == null || !file.isFile) {
                // The stored file is missing, so mark the image as pruned.
                store.markImagePruned(item.id, role)
                return@withContext null
            }
            // Decodes sampled toward the requested size, 960 by 480 by default.
            val loaded = decodeSampledBitmap(file, requestedWidth, requestedHeight)
            if (loaded == null) {
                // A file that exists but fails to decode is deleted before it is marked pruned.
                files.delete(imageFileName)
                store.markImagePruned(item.id, role)
                null
            } else {
                store.touchImage(item.id, role, System.currentTimeMillis())
                loaded.asImageBitmap()
            }
        }
    }
    // Null means loading is still running or failed, so nothing is drawn.
    bitmap.value?.let {
        Image(
            bitmap = it,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}

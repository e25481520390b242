/*
 * Loads the images for one notification history row and re-shows its system notification with
 * them. doWork reads the row id, runs processRole once per image role, and passes the updated item
 * from each role to the next, collecting assets and failures. Each role is served first from the
 * file the row records as ready, then from a cache file named by a key built from the row and URL,
 * and otherwise by download. Each outcome is written to the history store and mirrored onto the
 * in-memory item by the copy helpers at the end. The result retries only while attempts remain;
 * otherwise failure reasons are joined into the output data.
 */
package app.quavinix.notifications

import app.quavinix.BuildConfig
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NotificationImageWorker @JvmOverloads constructor(
    appContext: Context,
    workerParameters: WorkerParameters,
    private val dependencies: NotificationImageWorkerDependencies = productionDependencies(appContext),
) : CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val historyId = inputData.getLong(KEY_HISTORY_ID, MISSING_HISTORY_ID)
        // A missing id fails outright rather than retrying, because rerunning the same input data
        // cannot supply it.
        if (historyId == MISSING_HISTORY_ID) return@withContext Result.failure(reasonData("Missing history row id"))
        // If the row no longer exists, the work succeeds with nothing to show.
        var item = dependencies.historyStore.getImageItem(historyId) ?: return@withContext Result.success()
        val failures = mutableListOf<ImageProcessingFailure>()
        val assets = linkedMapOf<NotificationImageRole, NotificationImageAsset>()
        // Roles run in enum order. Each step starts from the item as the previous step left it, so
        // later copy() calls keep earlier state changes.
        NotificationImageRole.entries.forEach { role ->
            val processed = processRole(item, role)
            item = processed.item
            processed.asset?.let { assets[role] = it }
            processed.failure?.let { failures += it }
        }
        try {
            dependencies.presenter.show(
                item,
                NotificationVisuals(
                    businessLogo = assets[NotificationImageRole.BUSINESS_LOGO],
                    contentMedia = assets[NotificationImageRole.CONTENT_MEDIA],
                ),
            )
        } catch (error: Exception) {
            val reason = error.message ?: "Rich media notification update failed"
            // A presenter error retries while attempts remain and returns before pruning or the
            // per-role failures are considered.
            return@withContext if (hasAttemptsRemaining()) Result.retry() else Result.failure(reasonData(reason))
        }
        // Pruning is best effort: any exception is swallowed so it cannot change the result.
        runCatching { dependencies.files.prune(dependencies.historyStore) }
        // For example, one retryable and one permanent failure on the first run (runAttemptCount
        // 0) gives retry. On the third run (count 2) no attempts remain, so the result is failure
        // with both reasons joined by "; ".
        if (failures.any(ImageProcessingFailure::retryable) && hasAttemptsRemaining()) Result.retry()
        else if (failures.isNotEmpty()) Result.failure(reasonData(failures.joinToString("; ") { it.reason }))
        else Result.success()
    }

    private fun processRole(item: NotificationHistoryItem, role: NotificationImageRole): ProcessedImageRole {
        // A role without a URL produces neither an asset nor a failure.
        val imageUrl = item.imageUrl(role) ?: return ProcessedImageRole(item)
        // A role already marked failed is skipped without downloading, so a failure recorded on an
        // earlier run stays.
        if (item.imageState(role) == "failed") return ProcessedImageRole(item)
        val currentFileName = item.imageFileName(role)
        // A readable ready file is reused and only its access time is refreshed. An unreadable one
        // is deleted, and the code falls through to the cache lookup and download.
        if (item.imageState(role) == "ready" && currentFileName != null) {
            readAsset(currentFileName)?.let { asset ->
                val now = dependencies.clockMillis()
                dependencies.historyStore.touchImage(item.id, role, now)
                return ProcessedImageRole(
                    item.withImageAccessed(role, now),
                    asset,
                )
            }
            dependencies.files.delete(currentFileName)
        }

        // The same key names the file both here and when storeDownloaded writes it, so a file
        // written by an earlier run is found again.
        val cacheKey = cacheIdentity(item, role, imageUrl)
        val fileName = NotificationImageFiles.fileNameFor(cacheKey)
        // An existing cache file is adopted through markReady, which records it on the row as if
        // it were freshly downloaded.
        if (dependencies.files.exists(fileName)) {
            readAsset(fileName)?.let { asset ->
                return markReady(item, role, fileName, asset.jpegBytes, asset)
            }
            dependencies.files.delete(fileName)
        }
        return when (val download = dependencies.downloader.download(imageUrl)) {
            is NotificationImageDownloadResult.Success -> storeDownloaded(item, role, cacheKey, download.image)
            is NotificationImageDownloadResult.RetryableFailure -> failedDownload(item, role, download.reason)
            is NotificationImageDownloadResult.PermanentFailure -> {
                // A permanent failure is stored at once, whatever attempts remain.
                dependencies.historyStore.markImageFailed(item.id, role)
                ProcessedImageRole(
                    item.withImageFailed(role),
                    failure = ImageProcessingFailure(download.reason, retryable = false),
                )
            }
        }
    }

    private fun storeDownloaded(
        item: NotificationHistoryItem,
        role: NotificationImageRole,
        identity: String,
        image: DownloadedNotificationImage,
    ): ProcessedImageRole {
        // Only IOException and IllegalStateException become a download failure; any other
        // exception from write propagates out of doWork.
        val file = try {
            dependencies.files.write(identity, image.bytes)
        } catch (error: IOException) {
            return failedDownload(item, role, error.message ?: "Image cache write failed")
        } catch (error: IllegalStateException) {
            return failedDownload(item, role, error.message ?: "Image cache is unavailable")
        }
        return markReady(
            item,
            role,
            file.fileName,
            image.bytes,
            NotificationImageAsset(image.bytes, dependencies.files.contentUri(file.fileName)),
        )
    }

    private fun markReady(
        item: NotificationHistoryItem,
        role: NotificationImageRole,
        fileName: String,
        bytes: ByteArray,
        asset: NotificationImageAsset,
    ): ProcessedImageRole {
        val now = dependencies.clockMillis()
        // A false return and a thrown exception both count as not persisted. The asset is then
        // dropped and treated like a failed download.
        val persisted = runCatching {
            dependencies.historyStore.markImageReady(item.id, role, fileName, bytes.size.toLong(), now)
        }.getOrDefault(false)
        if (!persisted) return failedDownload(item, role, "Image history update failed")
        return ProcessedImageRole(item.withImageReady(role, fileName, bytes.size.toLong(), now), asset)
    }

    private fun failedDownload(
        item: NotificationHistoryItem,
        role: NotificationImageRole,
        reason: String,
    ): ProcessedImageRole {
        // While attempts remain, the item is left unchanged so the next run tries again. On the
        // last attempt, the role is marked failed in the store and on the item, so later runs skip
        // it.
        val retryable = hasAttemptsRemaining()
        if (!retryable) dependencies.historyStore.markImageFailed(item.id, role)
        return ProcessedImageRole(
            if (retryable) item else item.withImageFailed(role),
            failure = ImageProcessingFailure(reason, retryable = retryable),
        )
    }

    // A failed read is treated the same as a missing file.
    private fun readAsset(fileName: String): NotificationImageAsset? {
        val bytes = runCatching { dependencies.files.read(fileName) }.getOrNull() ?: return null
        return NotificationImageAsset(bytes, dependencies.files.contentUri(fileName))
    }

    private fun cacheIdentity(
        item: NotificationHistoryItem,
        role: NotificationImageRole,
        url: String,
    ): String = when (role) {
        // Logo files are keyed by slug, falling back to the business name when the slug is blank,
        // so rows of one business share a file. For example, a blank slug, name "Cafe" and URL "u"
        // give "business-logo:Cafe:u".
        NotificationImageRole.BUSINESS_LOGO -> {
            "business-logo:${item.businessSlug.ifBlank { item.businessName }}:$url"
        }
        // Media files are keyed by delivery id, or "history-<row id>" when it is null, so equal
        // URLs in different deliveries get separate files.
        NotificationImageRole.CONTENT_MEDIA -> {
            "content-media:${item.deliveryId ?: "history-${item.id}"}:$url"
        }
    }

    // runAttemptCount is zero-based. Allow exactly three attempts.
    private fun hasAttemptsRemaining(): Boolean = runAttemptCount + 1 < MAX_ATTEMPTS

    companion object {
        const val KEY_HISTORY_ID = "history_id"
        const val KEY_DELIVERY_ID = "delivery_id"
        const val MAX_ATTEMPTS = 3
        private const val MISSING_HISTORY_ID = -1L
        private const val KEY_FAILURE_REASON = "failure_reason"

        /**
         * The reason is cut to its first 512 characters before going into the output data.
         */
        private fun reasonData(reason: String): Data = workDataOf(KEY_FAILURE_REASON to reason.take(512))

        private fun productionDependencies(context: Context): NotificationImageWorkerDependencies {
            return NotificationImageWorkerDependencies(
                historyStore = RoomNotificationHistoryStore.create(context),
                downloader = NotificationImageDownloader(NotificationImageUrlPolicy(BuildConfig.QUAVINIX_BACKEND_BASE_URL, false)),
                files = NotificationImageFiles(context),
                presenter = AndroidSystemNotificationPresenter(context),
            )
        }
    }
}

/**
 * Selects the item's URL field for the role; the next two helpers do the same for the state and
 * file name.
 */
private fun NotificationHistoryItem.imageUrl(
    role: NotificationImageRole,
): String? = when (role) {
    NotificationImageRole.BUSINESS_LOGO -> businessLogoUrl
    NotificationImageRole.CONTENT_MEDIA -> imageUrl
}

private fun NotificationHistoryItem.imageState(
    role: NotificationImageRole,
): String? = when (role) {
    NotificationImageRole.BUSINESS_LOGO -> businessLogoState
    NotificationImageRole.CONTENT_MEDIA -> imageState
}

private fun NotificationHistoryItem.imageFileName(
    role: NotificationImageRole,
): String? = when (role) {
    NotificationImageRole.BUSINESS_LOGO -> businessLogoFileName
    NotificationImageRole.CONTENT_MEDIA -> imageFileName
}

/**
 * Mirrors markImageReady on the in-memory copy, so the presenter and later roles see the stored
 * state without reloading the row.
 */
private fun NotificationHistoryItem.withImageReady(
    role: NotificationImageRole,
    fileName: String,
    sizeBytes: Long,
    accessedAtMillis: Long,
): NotificationHistoryItem = when (role) {
    NotificationImageRole.BUSINESS_LOGO -> copy(
        businessLogoState = "ready",
        businessLogoFileName = fileName,
        businessLogoSizeBytes = sizeBytes,
        businessLogoLastAccessAtMillis = accessedAtMillis,
    )
    NotificationImageRole.CONTENT_MEDIA -> copy(
        imageState = "ready",
        imageFileName = fileName,
        imageSizeBytes = sizeBytes,
        imageLastAccessAtMillis = accessedAtMillis,
    )
}

/**
 * Clears the file name, size and access time along with setting "failed", matching what
 * markImageFailed records.
 */
private fun NotificationHistoryItem.withImageFailed(
    role: NotificationImageRole,
): NotificationHistoryItem = when (role) {
    NotificationImageRole.BUSINESS_LOGO -> copy(
        businessLogoState = "failed",
        businessLogoFileName = null,
        businessLogoSizeBytes = null,
        businessLogoLastAccessAtMillis = null,
    )
    NotificationImageRole.CONTENT_MEDIA -> copy(
        imageState = "failed",
        imageFileName = null,
        imageSizeBytes = null,
        imageLastAccessAtMillis = null,
    )
}

/**
 * Changes only the access time; state, file and size stay as loaded.
 */
private fun NotificationHistoryItem.withImageAccessed(
    role: NotificationImageRole,
    accessedAtMillis: Long,
): NotificationHistoryItem = when (role) {
    NotificationImageRole.BUSINESS_LOGO ->
        copy(businessLogoLastAccessAtMillis = accessedAtMillis)
    NotificationImageRole.CONTENT_MEDIA ->
        copy(imageLastAccessAtMillis = accessedAtMillis)
}

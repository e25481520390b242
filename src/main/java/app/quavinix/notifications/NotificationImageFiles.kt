/*
 * Stores notification images as files in a private directory under filesDir, each named by the
 * SHA-256 of an identity string. write saves bytes through a synced temporary file that is then
 * moved over the target. The other accessors resolve only names of that hashed form. prune trims
 * the directory to a byte cap and reports each removed file back to the history store.
 */
package app.quavinix.notifications

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

class NotificationImageFiles(
    context: Context,
    private val maxCacheBytes: Long = MAX_CACHE_BYTES,
) : NotificationImageFileStore {
    private val applicationContext = context.applicationContext
    private val root = File(applicationContext.filesDir, DIRECTORY_NAME)
        .also { it.mkdirs() }

    override fun write(
        identity: String,
        bytes: ByteArray,
    ): StoredNotificationImage {
        check(root.isDirectory) { "Notification image directory is unavailable" }
        val fileName = fileNameFor(identity)
        val target = File(root, fileName)
        // The temporary file is created in the same directory, so the move stays on one file
        // system and the target is only replaced by a fully written file.
        val temporary = File.createTempFile("notification-image-", ".tmp", root)
        try {
            FileOutputStream(temporary).use { output ->
                output.write(bytes)
                output.fd.sync()
            }
            try {
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes a
            // leftover when writing or moving threw.
            temporary.delete()
        }
        return StoredNotificationImage(fileName, target.length())
    }

    /**
     * Rejects an oversized file by its length before loading it, then checks the loaded array
     * again in case the file changed in between; an invalid name or missing file yields null.
     */
    @Throws(IOException::class)
    override fun read(fileName: String?): ByteArray? =
        fileForName(fileName)
            ?.takeIf { it.isFile }
            ?.also { file ->
                if (file.length() > NotificationImageDownloader.MAX_IMAGE_BYTES) {
                    throw IOException("Cached notification image exceeds the allowed size")
                }
            }
            ?.readBytes()
            ?.also { bytes ->
                if (bytes.size > NotificationImageDownloader.MAX_IMAGE_BYTES) {
                    throw IOException("Cached notification image exceeds the allowed size")
                }
            }

    override fun exists(fileName: String?): Boolean = fileForName(fileName)?.isFile == true

    override fun delete(fileName: String?) {
        fileForName(fileName)?.delete()
    }

    override fun contentUri(fileName: String?): Uri? =
        fileForName(fileName)?.takeIf { it.isFile }?.let { file ->
            FileProvider.getUriForFile(
                applicationContext,
                "${applicationContext.packageName}.notification-images",
                file,
            )
        }

    override fun prune(historyStore: NotificationImageHistoryStore) {
        val metadataByFile = historyStore
            .listImageFilesForPrune()
            .groupBy { it.fileName }
        // Only files with the hashed name form are counted or evicted; temporary files are
        // ignored.
        val candidates = root
            .listFiles()
            .orEmpty()
            .filter { it.isFile && FILE_NAME_PATTERN.matches(it.name) }
        // Example with the default cap: files of 60, 50 and 30 MiB total 140 MiB, so pruning goes
        // ahead; deleting the oldest 60 MiB file leaves 80 MiB and the loop stops.
        var retainedBytes = candidates.sumOf(File::length)
        if (retainedBytes <= maxCacheBytes) return

        // Least recently accessed files are evicted first; unknown files count as oldest.
        val orderedCandidates = candidates.sortedWith(
            compareBy<File> {
                // A file shared by several history entries takes its newest access time, so it is
                // kept while any of them was used recently.
                metadataByFile[it.name]
                    ?.maxOfOrNull { entry -> entry.lastAccessAtMillis }
                    ?: Long.MIN_VALUE
            }.thenBy(File::lastModified),
        )
        for (file in orderedCandidates) {
            if (retainedBytes <= maxCacheBytes) return
            val fileBytes = file.length()
            if (!file.delete()) continue
            retainedBytes -= fileBytes
            metadataByFile[file.name].orEmpty().forEach { entry ->
                historyStore.markImagePruned(entry.historyId, entry.role)
            }
        }
    }

    /**
     * The full-string match allows only 64 lowercase hex digits plus .jpg, so no path separator
     * can reach beyond root.
     */
    fun fileForName(fileName: String?): File? =
        fileName?.takeIf(FILE_NAME_PATTERN::matches)?.let { File(root, it) }

    companion object {
        const val DIRECTORY_NAME = "notification-images"
        const val MAX_CACHE_BYTES = 100L * 1024L * 1024L

        private val FILE_NAME_PATTERN = Regex("[0-9a-f]{64}\\.jpg")

        fun fileNameFor(identity: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(identity.toByteArray(Charsets.UTF_8))
            // Masking with 0xff makes negative bytes print as two digits, for example -1 becomes
            // "ff", so 32 digest bytes always give 64 characters.
            val hex = digest.joinToString(separator = "") { byte ->
                "%02x".format(byte.toInt() and 0xff)
            }
            return "$hex.jpg"
        }
    }
}

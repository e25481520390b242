package app.quavinix.notifications

import android.net.Uri
import java.io.IOException

/**
 * The local cache of notification images, named by the identity they were stored under.
 */
interface NotificationImageFileStore {
    fun write(identity: String, bytes: ByteArray): StoredNotificationImage

    @Throws(IOException::class)
    fun read(fileName: String?): ByteArray?

    fun exists(fileName: String?): Boolean

    fun delete(fileName: String?)

    fun contentUri(fileName: String?): Uri?

    fun prune(historyStore: NotificationImageHistoryStore)
}

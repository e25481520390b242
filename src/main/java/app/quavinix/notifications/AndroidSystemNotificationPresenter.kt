/*
 * Turns a stored notification item and its optional images into a system notification and posts
 * it. show decodes the business logo into a padded avatar and, below Android P, decodes the
 * content image into a big picture. buildNotification then picks a big-picture, big-text or
 * messaging layout from the SDK level and the visuals that are present. Posting first creates the
 * channel and then notifies through the injected sink if there is one, or through the system
 * manager otherwise. Every bitmap decoded for a call is recycled after posting, whether the post
 * succeeded or threw.
 */
package app.quavinix.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import app.quavinix.R
import kotlin.math.min

internal class AndroidSystemNotificationPresenter(
    private val context: Context,
    private val notificationSink: NotificationSink? = null,
) : SystemNotificationPresenter {
    /**
     * The !! makes construction fail at once if the service lookup returns null.
     */
    private val notificationManager: NotificationManager =
        context.getSystemService(NotificationManager::class.java)!!

    override fun show(item: NotificationHistoryItem, visuals: NotificationVisuals) {
        // The logo is downsampled to a long side near 512 px before it becomes the 256 px avatar.
        val businessLogoBitmap = visuals.businessLogo?.jpegBytes?.let {
            decodeScaledBitmap(it, MAX_LOGO_SOURCE_LONG_SIDE_PX)
        }
        val senderAvatarBitmap = businessLogoBitmap?.let(::createSenderAvatar)
        // From P on, the content image is passed by its content URI inside a messaging message, so
        // no bitmap is decoded.
        val bigPictureBitmap = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            visuals.contentMedia?.jpegBytes?.let {
                decodeScaledBitmap(it, MAX_BIG_PICTURE_LONG_SIDE_PX)
            }
        } else {
            null
        }
        val contentMedia = visuals.contentMedia
        try {
            val notification = buildNotification(
                item = item,
                avatarBitmap = senderAvatarBitmap,
                mediaBitmap = bigPictureBitmap,
                mediaUri = contentMedia?.contentUri,
            )
            try {
                post(item, notification)
            } catch (error: SecurityException) {
                // A SecurityException leads to a retry only from P on and only when a content URI
                // was attached: the notification is rebuilt without any media and posted again. In
                // every other case the exception is rethrown.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || contentMedia?.contentUri == null) {
                    throw error
                }
                post(
                    item,
                    buildNotification(item, senderAvatarBitmap, mediaBitmap = null, mediaUri = null),
                )
            }
        } finally {
            bigPictureBitmap?.recycle()
            senderAvatarBitmap?.recycle()
            businessLogoBitmap?.recycle()
        }
    }

    private fun buildNotification(
        item: NotificationHistoryItem,
        avatarBitmap: Bitmap?,
        mediaBitmap: Bitmap?,
        mediaUri: Uri?,
    ): android.app.Notification {
        // Below P with a decoded image, the big-picture layout is used, with the avatar set as the
        // large icon for both the collapsed and the expanded view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && mediaBitmap != null) {
            val bigPictureStyle = NotificationCompat.BigPictureStyle()
                .bigPicture(mediaBitmap)
                .setBigContentTitle(item.title)
                .setSummaryText(item.body)
            if (avatarBitmap != null) {
                bigPictureStyle.bigLargeIcon(avatarBitmap)
            }
            val builder = commonBuilder(item)
            if (avatarBitmap != null) {
                builder.setLargeIcon(avatarBitmap)
            }
            return builder.setStyle(bigPictureStyle).build()
        }

        // The text-only layout is used when there is no avatar and no usable media URI; below P, a
        // URI alone never leads to the messaging layout.
        if (avatarBitmap == null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || mediaUri == null)) {
            return commonBuilder(item)
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(item.title)
                        .bigText(item.body)
                        .setSummaryText(item.businessName),
                )
                .build()
        }

        // Only two cases reach this point: an avatar exists, or the device is on P or later and a
        // media URI exists.
        return messagingNotification(item, avatarBitmap, mediaUri)
    }

    private fun messagingNotification(
        item: NotificationHistoryItem,
        avatarBitmap: Bitmap?,
        mediaUri: Uri?,
    ): android.app.Notification {
        val sender = Person.Builder()
            .setName(item.businessName)
            .setKey(senderKey(item))
            .apply {
                if (avatarBitmap != null) {
                    setIcon(IconCompat.createWithAdaptiveBitmap(avatarBitmap))
                }
            }
            .build()
        val currentUser = Person.Builder()
            .setName(context.applicationInfo.loadLabel(context.packageManager))
            .setKey(LOCAL_USER_KEY)
            .build()
        val messagingStyle = NotificationCompat.MessagingStyle(currentUser)
            .setGroupConversation(false)
        // From P on, the image is added as a separate message placed before the text message. It
        // carries placeholder text and the JPEG URI as its data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && mediaUri != null) {
            messagingStyle.addMessage(
                NotificationCompat.MessagingStyle.Message(
                    MEDIA_FALLBACK_TEXT,
                    item.receivedAtMillis,
                    sender,
                ).setData(JPEG_MIME_TYPE, mediaUri),
            )
        }
        messagingStyle.addMessage(messageText(item), item.receivedAtMillis, sender)
        val builder = commonBuilder(item)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .addPerson(sender)
        // Below P the avatar is also set as the large icon; from P on it is carried only by the
        // sender's person icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && avatarBitmap != null) {
            builder.setLargeIcon(avatarBitmap)
        }

        return builder
            .setStyle(messagingStyle)
            .build()
    }

    /**
     * This is the base shared by every layout: title, business name as subtext, body, a tap
     * intent, cancelling on tap, and alerting only once while the notification is still showing.
     */
    private fun commonBuilder(item: NotificationHistoryItem): NotificationCompat.Builder =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(item.title)
            .setSubText(item.businessName)
            .setContentText(item.body)
            .setSmallIcon(R.drawable.ic_quavinix)
            .setContentIntent(contentIntentFor(item))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)

    // Centers the logo on a white square with an inset, so the centered adaptive mask
    // does not crop it.
    internal fun createSenderAvatar(source: Bitmap): Bitmap {
        // Example: the content area is 256 - 2*32 = 192 px. A 512x256 logo scales by min(192/512,
        // 192/256) = 0.375 to 192x96 and is drawn at left 32, top 80.
        val targetContentSize = AVATAR_SIZE_PX - AVATAR_CONTENT_INSET_PX * 2
        val scale = min(
            targetContentSize.toFloat() / source.width,
            targetContentSize.toFloat() / source.height,
        )
        val scaledWidth = source.width * scale
        val scaledHeight = source.height * scale
        val left = (AVATAR_SIZE_PX - scaledWidth) / 2f
        val top = (AVATAR_SIZE_PX - scaledHeight) / 2f
        val avatar = Bitmap.createBitmap(
            AVATAR_SIZE_PX,
            AVATAR_SIZE_PX,
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(avatar)
        // The white fill keeps the area around a non-square logo opaque.
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(
            source,
            Rect(0, 0, source.width, source.height),
            RectF(left, top, left + scaledWidth, top + scaledHeight),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        return avatar
    }

    private fun decodeScaledBitmap(bytes: ByteArray, maxLongSide: Int): Bitmap? {
        // Only the header is read first; if it gives no valid size, null is returned without a
        // full decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // The sample size doubles until the long side fits. Example: a 3000x2000 image with a 1024
        // limit gives 3000, then 1500, then 750, so sampleSize is 4.
        var sampleSize = 1
        while (maxOf(bounds.outWidth / sampleSize, bounds.outHeight / sampleSize) > maxLongSide) {
            sampleSize *= 2
        }
        return BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sampleSize },
        )
    }

    /**
     * The slug, prefixed with business:, is preferred; when the slug is blank, the business name
     * is used instead.
     */
    private fun senderKey(item: NotificationHistoryItem): String =
        item.businessSlug.takeIf(String::isNotBlank)
            ?.let { "business:$it" }
            ?: "business-name:${item.businessName}"

    private fun messageText(item: NotificationHistoryItem): String =
        "${item.title}\n${item.body}"

    private fun post(item: NotificationHistoryItem, notification: android.app.Notification) {
        ensureChannel()
        // The item id is also the notification id, so posting the same item again replaces its
        // notification.
        val id = item.id.toInt()
        notificationSink
            ?.notify(id, notification)
            ?: notificationManager.notify(id, notification)
    }

    private fun contentIntentFor(item: NotificationHistoryItem): PendingIntent {
        val intent = NotificationOpenActivity.intentFor(context, item)
        // Using the item id as the request code gives each item its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras when the item is posted again.
        return PendingIntent.getActivity(
            context,
            item.id.toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * This runs before every post; creating a channel whose id already exists updates that channel
     * instead of adding a second one.
     */
    private fun ensureChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Маячок notifications",
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        notificationManager.createNotificationChannel(channel)
    }

    private companion object {
        const val CHANNEL_ID = "quavinix_mvp_notifications"
        const val LOCAL_USER_KEY = "quavinix:local-user"
        const val MEDIA_FALLBACK_TEXT = "Изображение"
        const val JPEG_MIME_TYPE = "image/jpeg"
        const val AVATAR_SIZE_PX = 256
        const val AVATAR_CONTENT_INSET_PX = 32
        const val MAX_LOGO_SOURCE_LONG_SIDE_PX = 512
        const val MAX_BIG_PICTURE_LONG_SIDE_PX = 1_024
    }
}

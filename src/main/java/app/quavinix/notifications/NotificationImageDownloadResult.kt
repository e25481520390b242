package app.quavinix.notifications

/**
 * Outcome of one image download: the checked JPEG, or a failure worth retrying later, or one that
 * is final for that URL.
 */
sealed interface NotificationImageDownloadResult {
    data class Success(val image: DownloadedNotificationImage) : NotificationImageDownloadResult

    data class RetryableFailure(val reason: String) : NotificationImageDownloadResult

    data class PermanentFailure(val reason: String) : NotificationImageDownloadResult
}

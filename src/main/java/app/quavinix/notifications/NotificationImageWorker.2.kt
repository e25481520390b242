package app.quavinix.notifications

/**
 * Each role maps to its own set of fields, so the logo and the content image are tracked
 * independently on one item.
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
 * State, file name, size and access time are set together, so a ready role always has a file name.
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
        businessLogoLastAccessedAtMillis = accessedAtMillis,
    )
    NotificationImageRole.CONTENT_MEDIA -> copy(
        imageState = "ready",
        imageFileName = fileName,
        imageSizeBytes = sizeBytes,
        imageLastAccessedAtMillis = accessedAtMillis,
    )
}

/**
 * Failure clears the file name, size and access time, so a failed role never points at a stale
 * file.
 */
private fun NotificationHistoryItem.withImageFailed(
    role: NotificationImageRole,
): NotificationHistoryItem = when (role) {
    NotificationImageRole.BUSINESS_LOGO -> copy(
        businessLogoState = "failed",
        businessLogoFileName = null,
        businessLogoSizeBytes = null,
        businessLogoLastAccessedAtMillis = null,
    )
    NotificationImageRole.CONTENT_MEDIA -> copy(
        imageState = "failed",
        imageFileName = null,
        imageSizeBytes = null,
        imageLastAccessedAtMillis = null,
    )
}

/**
 * Only the access time changes; state and file name stay as they are.
 */
private fun NotificationHistoryItem.withImageAccessed(
    role: NotificationImageRole,
    accessedAtMillis: Long,
): NotificationHistoryItem = when (role) {
    NotificationImageRole.BUSINESS_LOGO ->
        copy(businessLogoLastAccessedAtMillis = accessedAtMillis)
    NotificationImageRole.CONTENT_MEDIA ->
        copy(imageLastAccessedAtMillis = accessedAtMillis)
}

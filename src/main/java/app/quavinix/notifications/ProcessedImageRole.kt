/*
 * Pairs a history item with an optional processed image asset and an optional processing failure.
 */
package app.quavinix.notifications

internal data class ProcessedImageRole(
    val item: NotificationHistoryItem,
    val asset: NotificationImageAsset? = null,
    val failure: ImageProcessingFailure? = null,
)

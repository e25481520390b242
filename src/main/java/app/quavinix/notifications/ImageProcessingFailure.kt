/*
 * Pairs a failure reason text with whether the failed work may be retried.
 */
package app.quavinix.notifications

internal data class ImageProcessingFailure(
  val reason: String,
  val retryable: Boolean,
)

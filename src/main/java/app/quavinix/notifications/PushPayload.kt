/*
 * Holds a push's required type, title and body; its link, ids and image URLs default to null.
 */
package app.quavinix.notifications

data class PushPayload(
  val type: String,
  val title: String,
  val body: String,
  val url: String? = null,
  val broadcastId: String? = null,
  val deliveryId: String? = null,
  val businessLogoUrl: String? = null,
  val contentImageUrl: String? = null,
)

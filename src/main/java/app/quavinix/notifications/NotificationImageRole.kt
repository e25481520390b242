/*
 * Distinguishes the two image slots that a history item can hold.
 */
package app.quavinix.notifications

enum class NotificationImageRole {
    BUSINESS_LOGO,
    CONTENT_MEDIA,
}

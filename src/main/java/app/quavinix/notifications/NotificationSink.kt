/*
 * Posts a built Notification under an integer id through a replaceable implementation.
 */
package app.quavinix.notifications

import android.app.Notification

interface NotificationSink {
    fun notify(id: Int, notification: Notification)
}

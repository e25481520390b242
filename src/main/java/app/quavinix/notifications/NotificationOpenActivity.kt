/*
 * A short-lived trampoline activity: intentFor stores a history item's URL and IDs as extras under
 * private keys, and onCreate reads them back with the same keys, reports the open, then starts a
 * VIEW intent or MainActivity before closing itself.
 */
package app.quavinix.notifications

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.quavinix.MainActivity

/**
 * Entry point for a notification tap.
 *
 * Reports the open, then forwards to the target URL or, without one, to the main activity.
 */
class NotificationOpenActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Blank URLs count as absent, so a whitespace-only URL goes to the main activity instead
        // of a VIEW intent on an empty URI.
        val targetUrl = intent.getStringExtra(EXTRA_TARGET_URL)?.takeIf(String::isNotBlank)
        val deliveryId = intent.getStringExtra(EXTRA_DELIVERY_ID)
        val broadcastId = intent.getStringExtra(EXTRA_BROADCAST_ID)

        // The open is reported before any navigation, even when either ID extra is missing and
        // reads as null.
        AndroidNotificationEventReporter(this).reportOpened(deliveryId, broadcastId)

        try {
            if (targetUrl != null) {
                openTargetUrl(targetUrl)
            } else {
                openMainActivity()
            }
        } finally {
            // Placed in finally so this activity closes even if a launch throws; the zero
            // transition hides its exit animation.
            finish()
            overridePendingTransition(0, 0)
        }
    }

    private fun openTargetUrl(targetUrl: String) {
        val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        }
        try {
            startActivity(viewIntent)
        } catch (_: ActivityNotFoundException) {
            openMainActivity()
        } catch (_: SecurityException) {
            openMainActivity()
        }
    }

    private fun openMainActivity() {
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        }
        startActivity(mainIntent)
    }

    companion object {
        private const val EXTRA_TARGET_URL = "app.quavinix.notifications.extra.TARGET_URL"
        private const val EXTRA_DELIVERY_ID = "app.quavinix.notifications.extra.DELIVERY_ID"
        private const val EXTRA_BROADCAST_ID = "app.quavinix.notifications.extra.BROADCAST_ID"

        fun intentFor(context: Context, item: NotificationHistoryItem): Intent =
            Intent(context, NotificationOpenActivity::class.java).apply {
                putExtra(EXTRA_TARGET_URL, item.url)
                putExtra(EXTRA_DELIVERY_ID, item.deliveryId)
                putExtra(EXTRA_BROADCAST_ID, item.broadcastId)
            }
    }
}

/*
 * Renders the body of a subscribe screen: an optional description, a row with a website button and
 * a primary action, then status and error messages. Content reads the constructor values and hands
 * the row to SiteButton and PrimaryAction, which take everything as parameters and keep no state.
 * The shared notificationsVisible state is set to true by the subscribed primary button and read
 * by Content to hide the saving text and preference error.
 */
package app.quavinix.subscription

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every value except notificationsVisible is a plain snapshot, so Content shows what it held when
 * this instance was built; notificationsVisible is read through its MutableState each time Content
 * runs.
 */
internal class SubscribeScreenContent(
    private val state: SubscribeScreenState,
    private val subscriptionError: String?,
    private val subscribed: Boolean,
    private val preferencesSaving: Boolean,
    private val preferenceError: String?,
    private val onRetryPreference: () -> Unit,
    private val website: String?,
    private val notificationsVisible: MutableState<Boolean>,
    private val onSubscribe: () -> Unit,
    private val busy: Boolean,
    private val uriHandler: UriHandler,
    private val context: Context,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 5.dp, end = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Blank or whitespace-only descriptions add no Text, so no spacing is spent on an
            // empty line.
            if (state.businessDescription.isNotBlank()) {
                Text(
                    text = state.businessDescription,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            BoxWithConstraints(Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Each button gets weight 1f, so with a website the two split the row
                        // evenly, and without one the primary action fills it.
                        if (website != null) {
                            SiteButton(website, uriHandler, context, Modifier.weight(1f))
                        }
                        PrimaryAction(subscribed, notificationsVisible, onSubscribe, busy, Modifier.weight(1f))
                    }
                }
            }
            subscriptionError?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            // The saving hint shows only for a subscriber while notificationsVisible is false.
            if (subscribed && preferencesSaving && !notificationsVisible.value) {
                Text("Сохраняем настройки…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // takeIf yields null unless the user is subscribed and notifications are hidden, so a
            // stored error stays off screen until both hold again.
            preferenceError
                ?.takeIf { subscribed && !notificationsVisible.value }
                ?.let { error -> PreferenceError(error, onRetryPreference) }
        }
    }
    companion object {
        @Composable
        fun SiteButton(
            website: String?,
            uriHandler: UriHandler,
            context: Context,
            modifier: Modifier,
        ) {
            val icon = Icons.AutoMirrored.Filled.ArrowForward
            val containerColor = MaterialTheme.colorScheme.surfaceVariant
            val contentColor = MaterialTheme.colorScheme.onSurface
            // remember keeps one click lambda across recompositions and rebuilds it only when
            // website, uriHandler or context changes.
            val onClick = remember(website, uriHandler, context) {
                {
                    // A false result from openPlaceBrowserLink is treated as a failed open and
                    // answered with a short toast; a null website does nothing.
                    if (website != null && !openPlaceBrowserLink(uriHandler, website)) {
                        Toast.makeText(context, "Не получилось открыть сайт.", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // The arrow is tilted by -45 degrees; parameters not passed keep PlaceProfileAction's
            // defaults.
            PlaceProfileAction(
                icon = icon,
                text = "Сайт",
                onClick = onClick,
                modifier = modifier,
                containerColor = containerColor,
                contentColor = contentColor,
                iconRotation = -45f,
            )
        }

        @Composable
        fun PrimaryAction(
            subscribed: Boolean,
            notificationsVisible: MutableState<Boolean>,
            onSubscribe: () -> Unit,
            busy: Boolean,
            modifier: Modifier,
        ) {
            // Subscribed users get a button that only sets notificationsVisible to true; others
            // get the subscribe button.
            if (subscribed) {
                val icon = Icons.Default.Notifications
                val containerColor = MaterialTheme.colorScheme.primary
                val contentColor = MaterialTheme.colorScheme.onPrimary
                // Keyed on the MutableState object, not its value, so the lambda survives value
                // changes and is rebuilt only for a different state holder.
                val onClick = remember(notificationsVisible) {
                    { notificationsVisible.value = true }
                }
                PlaceProfileAction(
                    icon = icon,
                    text = "Уведомления",
                    onClick = onClick,
                    modifier = modifier,
                    containerColor = containerColor,
                    contentColor = contentColor,
                )
            } else {
                val icon = Icons.Default.Add
                val containerColor = MaterialTheme.colorScheme.primary
                val contentColor = MaterialTheme.colorScheme.onPrimary
                val onClick = onSubscribe
                // While busy is true the subscribe button is disabled and shows progress, so
                // onSubscribe cannot be tapped again until busy clears.
                val enabled = !busy
                val showProgress = busy
                PlaceProfileAction(
                    icon = icon,
                    text = "Подписаться",
                    onClick = onClick,
                    modifier = modifier,
                    containerColor = containerColor,
                    contentColor = contentColor,
                    enabled = enabled,
                    showProgress = showProgress,
                )
            }
        }
    }
}

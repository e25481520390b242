/*
 * Renders two preference toggles, one for service messages bound to serviceEnabled and one for
 * promotions bound to promoEnabled, separated by an inset divider. Each toggle reports changes
 * through its own callback and is disabled whenever busy or preferencesSaving is true, so no new
 * change can be made until both clear.
 */
package app.quavinix.subscription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.quavinix.R

internal class SubscribeSettingsContent(
    private val state: SubscribeScreenState,
    private val onServiceChanged: (Boolean) -> Unit,
    private val busy: Boolean,
    private val preferencesSaving: Boolean,
    private val onPromoChanged: (Boolean) -> Unit,
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.Top) {
            PreferenceToggle(
                "Важные сообщения",
                "Рабочие изменения и важная информация.",
                state.serviceEnabled,
                onServiceChanged,
                R.drawable.ic_notifications_outline,
                enabled = !busy && !preferencesSaving,
            )
            // The 16dp horizontal inset keeps the divider from spanning the full width between the
            // two rows.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
            PreferenceToggle(
                "Акции и предложения",
                "Скидки, новинки и специальные предложения.",
                state.promoEnabled,
                onPromoChanged,
                R.drawable.ic_offer_outline,
                enabled = !busy && !preferencesSaving,
            )
        }
    }
}

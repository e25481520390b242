package app.quavinix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.quavinix.R
import app.quavinix.ui.theme.AppThemeMode
import app.quavinix.ui.theme.QuavinixControls

/**
 * The profile: the theme choice, and the notification and location states with the actions that
 * ask for them.
 */
@Composable
fun ProfileScreen(
    themeMode: AppThemeMode,
    onThemeChange: (AppThemeMode) -> Unit,
    notificationsLabel: Boolean,
    locationLabel: String,
    geoSubscriptionsReady: Boolean,
    onConfigureNotifications: () -> Unit,
    onConfigureLocation: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Тема", style = MaterialTheme.typography.titleMedium)
        AppThemeMode.entries.forEach { mode ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .selectable(selected = mode == themeMode, role = Role.RadioButton, onClick = { onThemeChange(mode) }),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                RadioButton(selected = mode == themeMode, onClick = null, colors = QuavinixControls.radioButtonColors)
                Icon(painterResource(mode.icon), contentDescription = null, modifier = Modifier.size(24.dp))
                Text(mode.label)
            }
        }
        Text("Разрешения", style = MaterialTheme.typography.titleMedium)
        Text(if (notificationsLabel) "Уведомления: включены" else "Уведомления: выключены")
        if (!notificationsLabel) {
            TextButton(onClick = onConfigureNotifications, colors = QuavinixControls.textButtonColors) {
                Text("Включить уведомления")
            }
        }
        Text(locationLabel)
        if (!geoSubscriptionsReady) {
            Text(
                "Предложения рядом приходят, когда геолокация точная и разрешена в фоне.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(onClick = onConfigureLocation, colors = QuavinixControls.textButtonColors) {
                Text("Настроить геолокацию")
            }
        }
    }
}

private val AppThemeMode.icon: Int
    get() = when (this) {
        AppThemeMode.System -> R.drawable.ic_theme_system
        AppThemeMode.Light -> R.drawable.ic_theme_light
        AppThemeMode.Dark -> R.drawable.ic_theme_dark
    }

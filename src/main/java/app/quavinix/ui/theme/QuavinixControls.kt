/*
 * Supplies Material 3 colors and borders for the app's controls, taken from the current
 * MaterialTheme color scheme. Each property is a composable getter, so it must be read during
 * composition. It rebuilds its value from whichever scheme is active at that moment, so controls
 * follow light or dark switches without any stored state.
 */
package app.quavinix.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButtonColors
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object QuavinixControls {
    val primaryButtonColors: ButtonColors
        /**
         * Enabled and disabled states each use a matching container and content pair from the
         * scheme, so text keeps the contrast that pair defines.
         */
        @Composable get() = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
            disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        )

    val textButtonColors: ButtonColors
        /**
         * Text and outlined buttons use onSurface instead of primary for their content, so they
         * read as neutral next to the filled primary button.
         */
        @Composable get() = ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.onSurface,
            disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        )

    val outlinedButtonColors: ButtonColors
        @Composable get() = ButtonDefaults.outlinedButtonColors(
            contentColor = MaterialTheme.colorScheme.onSurface,
            disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        )

    /**
     * Button colors carry no border, so this stroke must be passed separately to the outlined
     * button's border parameter.
     */
    val outlinedButtonBorder: BorderStroke
        @Composable get() = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)

    val textFieldColors: TextFieldColors
        /**
         * Focus shows as a rise in contrast: border, cursor and label switch to onSurface, and
         * drop back to outline or onSurfaceVariant when focus leaves.
         */
        @Composable get() = OutlinedTextFieldDefaults.colors(
            focusedTextColor = MaterialTheme.colorScheme.onSurface,
            unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
            cursorColor = MaterialTheme.colorScheme.onSurface,
            focusedBorderColor = MaterialTheme.colorScheme.onSurface,
            unfocusedBorderColor = MaterialTheme.colorScheme.outline,
            focusedLabelColor = MaterialTheme.colorScheme.onSurface,
            unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
        )

    val switchColors: SwitchColors
        @Composable get() = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = MaterialTheme.colorScheme.primary,
            checkedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant,
            uncheckedThumbColor = MaterialTheme.colorScheme.outline,
            uncheckedTrackColor = MaterialTheme.colorScheme.surfaceVariant,
            uncheckedBorderColor = MaterialTheme.colorScheme.outline,
        )

    val radioButtonColors: RadioButtonColors
        /**
         * Selection is marked by onSurface against the dimmer outline color.
         */
        @Composable get() = RadioButtonDefaults.colors(
            selectedColor = MaterialTheme.colorScheme.onSurface,
            unselectedColor = MaterialTheme.colorScheme.outline,
        )
}

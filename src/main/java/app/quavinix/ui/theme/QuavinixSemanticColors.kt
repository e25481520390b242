/*
 * Groups color roles that the Material scheme lacks: success tones and accent text.
 */
package app.quavinix.ui.theme

import androidx.compose.ui.graphics.Color

data class QuavinixSemanticColors(
    val success: Color,
    val successContainer: Color,
    val onSuccessContainer: Color,
    val accentText: Color,
)

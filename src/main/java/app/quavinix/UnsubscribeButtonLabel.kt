/*
 * Chooses the text shown on an unsubscribe button inside a Row from its busy and error state.
 */
package app.quavinix

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class UnsubscribeButtonLabel(
    private val busy: Boolean,
    private val error: String?,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            when {
                busy -> "Отписка…"
                error != null -> "Повторить"
                else -> "Отписаться"
            },
        )
    }
}

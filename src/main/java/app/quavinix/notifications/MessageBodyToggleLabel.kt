/*
 * Labels an expand toggle from shared state: a collapse label while expanded, a read-in-full label
 * otherwise.
 */
package app.quavinix.notifications

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.MessageBodyToggleLabel(expanded: MutableState<Boolean>) {
  Text(if (expanded.value) "Свернуть" else "Читать полностью")
}

/*
 * Holds 31 screen values and routes them to mainListScreenRecompose, so that a Composer and an Int
 * supplied later can re-enter that screen function. Nothing is computed here. The captured fields
 * are final, so a changed title, list, callback or index needs a new instance rather than an
 * update to this one.
 */
package app.quavinix

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer

internal class MainActivityLambda17(
    private val items: List<*>,
    private val otherItems: List<*>,
    private val status: AppStatus,
    private val title: String,
    private val onBack: () -> Unit,
    private val isLoading: Boolean,
    private val isEnabled: Boolean,
    private val onRefresh: () -> Unit,
    private val onSelect: Function1<*, *>,
    private val onDismiss: () -> Unit,
    private val showDialog: Boolean,
    private val message: String,
    private val entries: List<*>,
    private val isSelected: Boolean,
    private val label: String,
    private val hint: String,
    private val onConfirm: () -> Unit,
    private val onChange: Function1<*, *>,
    private val onOpen: () -> Unit,
    private val onClose: () -> Unit,
    private val onFirst: Function1<*, *>,
    private val onSecond: Function1<*, *>,
    private val onThird: Function1<*, *>,
    private val onFourth: Function1<*, *>,
    private val listState: LazyListState,
    private val showBanner: Boolean,
    private val onItem: Function1<*, *>,
    private val onAdd: () -> Unit,
    private val firstIndex: Int,
    private val secondIndex: Int,
    private val thirdIndex: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * The cast order matters: the first argument must be a Composer and the second an Int.
     * Otherwise invoke fails with ClassCastException before mainListScreenRecompose is reached.
     */
    override fun invoke(`$composer`: Any?, `$changed`: Any?): Any {
        return mainListScreenRecompose(items, otherItems, status, title, onBack, isLoading, isEnabled, onRefresh, onSelect, onDismiss, showDialog, message, entries, isSelected, label, hint, onConfirm, onChange, onOpen, onClose, onFirst, onSecond, onThird, onFourth, listState, showBanner, onItem, onAdd, firstIndex, secondIndex, thirdIndex, `$composer` as Composer, `$changed` as Int)
    }
}

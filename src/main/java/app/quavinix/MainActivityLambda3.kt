/*
 * Turns the subscribe list builder into a Function1 over LazyListScope, which matches a LazyColumn
 * content block. All 15 captured values are fixed at construction and forwarded in order, with the
 * list scope passed last.
 */
package app.quavinix

import androidx.compose.foundation.lazy.LazyListScope
import app.quavinix.subscription.SubscribeScreenState

/** Builds the items of the subscribe screen list. */
internal class MainActivityLambda3(
    private val status: AppStatus,
    private val subscribeState: SubscribeScreenState,
    private val isActive: Boolean,
    private val onPlanSelected: Function1<*, *>,
    private val onPlanChanged: Function1<*, *>,
    private val onSubscribe: () -> Unit,
    private val onRestore: () -> Unit,
    private val onManage: () -> Unit,
    private val onClose: () -> Unit,
    private val planName: String,
    private val isTrial: Boolean,
    private val price: String,
    private val hasDiscount: Boolean,
    private val note: String,
    private val onLearnMore: () -> Unit
) : Function1<LazyListScope, Any?> {
    /**
     * Each call runs subscribeListItems against the scope it is given, so one instance can fill
     * the list on every pass without being rebuilt.
     */
    override fun invoke(`$this$LazyColumn`: LazyListScope): Any {
        return subscribeListItems(status, subscribeState, isActive, onPlanSelected, onPlanChanged, onSubscribe, onRestore, onManage, onClose, planName, isTrial, price, hasDiscount, note, onLearnMore, `$this$LazyColumn`)
    }
}

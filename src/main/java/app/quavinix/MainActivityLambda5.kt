/*
 * Defers a call to subscribeScreenContent behind a Function2 that takes a Composer and an Int. The
 * 20 captured values, including a nullable planName and three Int fields, go through in
 * constructor order before those two arguments.
 */
package app.quavinix

import androidx.compose.runtime.Composer
import app.quavinix.subscription.SubscribeScreenState

internal class MainActivityLambda5(
    private val subscribeState: SubscribeScreenState,
    private val isActive: Boolean,
    private val status: AppStatus,
    private val plans: List<*>,
    private val onPlanSelected: Function1<*, *>,
    private val onPlanChanged: Function1<*, *>,
    private val onSubscribe: () -> Unit,
    private val onRestore: () -> Unit,
    private val onManage: Function1<*, *>,
    private val onClose: () -> Unit,
    private val isTrial: Boolean,
    private val planName: String?,
    private val onLearnMore: () -> Unit,
    private val onRetry: () -> Unit,
    private val price: String,
    private val hasDiscount: Boolean,
    private val note: String,
    private val firstIndex: Int,
    private val secondIndex: Int,
    private val thirdIndex: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * The untyped arguments are cast directly. A first argument that is not a Composer, or a
     * second argument that is not an Int, throws ClassCastException and the screen content is not
     * composed.
     */
    override fun invoke(`$composer`: Any?, `$changed`: Any?): Any {
        return subscribeScreenContent(subscribeState, isActive, status, plans, onPlanSelected, onPlanChanged, onSubscribe, onRestore, onManage, onClose, isTrial, planName, onLearnMore, onRetry, price, hasDiscount, note, firstIndex, secondIndex, thirdIndex, `$composer` as Composer, `$changed` as Int)
    }
}

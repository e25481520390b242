/*
 * Packages a barcode-scan callback as a Function1 over ML Kit's Barcode, capturing 29 pieces of
 * screen state, clients and coordination objects. invoke appends the scanned barcode as the last
 * argument and leaves all the work to onBarcodeScanned. The MutableState holders, the
 * SnapshotStateMap, the Mutex and the CompletableDeferred are held by reference, so every scan
 * works on the same instances. Writes made during one call are therefore visible to Compose
 * readers and to the next call.
 */
package app.quavinix

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.quavinix.geopush.GeoPushSyncCoordinator
import app.quavinix.subscription.PublicBusinessClient
import app.quavinix.subscription.SubscriptionClient
import com.google.mlkit.vision.barcode.common.Barcode
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** Handles a scanned barcode with the captured screen state. */
internal class MainActivityLambda19(
    private val busy: MutableState<*>,
    private val error: MutableState<*>,
    private val scope: CoroutineScope,
    private val phone: MutableState<*>,
    private val code: MutableState<*>,
    private val step: MutableState<*>,
    private val loading: MutableState<*>,
    private val message: MutableState<*>,
    private val dialogOpen: MutableState<*>,
    private val selectedId: MutableState<*>,
    private val isOn: MutableState<*>,
    private val token: MutableState<*>,
    private val pending: MutableState<*>,
    private val attempts: MutableState<*>,
    private val cache: SnapshotStateMap<*, *>,
    private val result: CompletableDeferred<*>,
    private val lookup: Map<*, *>,
    private val publicClient: PublicBusinessClient,
    private val flag: MutableState<*>,
    private val lock: Mutex,
    private val draft: MutableState<*>,
    private val query: MutableState<*>,
    private val option: MutableState<*>,
    private val choice: MutableState<*>,
    private val subscriptionClient: SubscriptionClient,
    private val visible: MutableState<*>,
    private val shown: MutableState<*>,
    private val geoPush: GeoPushSyncCoordinator,
    private val enabled: MutableState<*>
) : Function1<Barcode, Any?> {
    /**
     * The result field is a single CompletableDeferred shared across calls. Once it is completed
     * it stays completed, so only the first completion on it takes effect.
     */
    override fun invoke(firstCode: Barcode): Any {
        return onBarcodeScanned(busy, error, scope, phone, code, step, loading, message, dialogOpen, selectedId, isOn, token, pending, attempts, cache, result, lookup, publicClient, flag, lock, draft, query, option, choice, subscriptionClient, visible, shown, geoPush, enabled, firstCode)
    }
}

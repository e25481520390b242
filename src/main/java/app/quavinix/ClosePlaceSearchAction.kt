/*
 * Wraps the step that closes the place search as an object of type () -> Unit, so it can be passed
 * wherever a no-argument callback is expected. Each call hands the catalog search state and every
 * held MutableState holder to the top-level closePlaceSearch function, in constructor order.
 */
package app.quavinix

import androidx.compose.runtime.MutableState

import app.quavinix.subscription.PlaceCatalogSearchState
import app.quavinix.subscription.PublicBusinessSearchItem

import kotlinx.coroutines.Job

internal class ClosePlaceSearchAction(
    private val catalogState: PlaceCatalogSearchState,
    private val searchVersion: MutableState<Long>,
    private val searchJob: MutableState<Job?>,
    private val placeSearchActive: MutableState<Boolean>,
    private val subscriptionInput: MutableState<String>,
    private val qrActionVisible: MutableState<Boolean>,
    private val isSearchingBusinesses: MutableState<Boolean>,
    private val placeSearchResults: MutableState<List<PublicBusinessSearchItem>>,
    private val placeSearchNextCursor: MutableState<String?>,
    private val placeSearchNotice: MutableState<String?>,
) : () -> Unit {
    /**
     * Holders are passed rather than their values, so closePlaceSearch reads the states as they
     * are when the callback fires and can write back into them.
     */
    override fun invoke() {
        closePlaceSearch(
            catalogState,
            searchVersion,
            searchJob,
            placeSearchActive,
            subscriptionInput,
            qrActionVisible,
            isSearchingBusinesses,
            placeSearchResults,
            placeSearchNextCursor,
            placeSearchNotice,
        )
    }
}

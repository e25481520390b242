/*
 * Wraps the request for the next catalog page as a no-argument callback. The object keeps the
 * search flags, cursor, results, notice, version counter, job holder and PublicBusinessClient
 * together, and each call hands them all, in constructor order, to the top-level
 * loadNextCatalogPage function.
 */
package app.quavinix

import androidx.compose.runtime.MutableState

import app.quavinix.subscription.PlaceCatalogSearchState
import app.quavinix.subscription.PublicBusinessClient
import app.quavinix.subscription.PublicBusinessSearchItem

import kotlinx.coroutines.Job

internal class LoadNextCatalogPageAction(
    private val isSearchingBusinesses: MutableState<Boolean>,
    private val placeSearchActive: MutableState<Boolean>,
    private val placeSearchNextCursor: MutableState<String?>,
    private val catalogState: PlaceCatalogSearchState,
    private val subscriptionInput: MutableState<String>,
    private val searchJob: MutableState<Job?>,
    private val placeSearchResults: MutableState<List<PublicBusinessSearchItem>>,
    private val placeSearchNotice: MutableState<String?>,
    private val searchVersion: MutableState<Long>,
    private val publicBusinessClient: PublicBusinessClient,
) : () -> Unit {
    /**
     * Forwards with no checks of its own, so any guard against a search already running or a null
     * cursor rests with loadNextCatalogPage.
     */
    override fun invoke() {
        loadNextCatalogPage(
            isSearchingBusinesses,
            placeSearchActive,
            placeSearchNextCursor,
            catalogState,
            subscriptionInput,
            searchJob,
            placeSearchResults,
            placeSearchNotice,
            searchVersion,
            publicBusinessClient,
        )
    }
}

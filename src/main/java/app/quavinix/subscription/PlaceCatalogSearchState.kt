/*
 * Holds catalog search state in a ViewModel so it survives recomposition; clear resets the
 * query-related state and keeps the loaded subscriptions.
 */
package app.quavinix.subscription

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

import kotlinx.coroutines.Job

class PlaceCatalogSearchState : ViewModel() {
    var queriedQuery: String? = null
    val subscriptions: MutableState<List<SubscriptionItem>> = mutableStateOf(emptyList())
    val subscriptionsKnown: MutableState<Boolean> = mutableStateOf(false)
    val results: MutableState<List<PublicBusinessSearchItem>> = mutableStateOf(emptyList())
    val nextCursor: MutableState<String?> = mutableStateOf(null)
    val notice: MutableState<String?> = mutableStateOf(null)
    val loading: MutableState<Boolean> = mutableStateOf(false)
    var active: Boolean = false

    val version: MutableState<Long> = mutableStateOf(0L)
    val job: MutableState<Job?> = mutableStateOf(null)

    /**
     * Collects the business slugs of the user's subscriptions; duplicates collapse into the set.
     */
    fun getOwnSlugs(): Set<String> = subscriptions.value.map { it.businessSlug }.toSet()

    /**
     * Forgets the last query and its pages, so the next search starts from the first page.
     */
    fun clear() {
        // Cancels any running search before its state is reset.
        job.value?.cancel()
        job.value = null
        // Raises the counter so a search started before clear belongs to an older generation.
        version.value += 1
        queriedQuery = null
        results.value = emptyList()
        nextCursor.value = null
        notice.value = null
        loading.value = false
        // The subscription state is not reset here.
        active = false
    }
}

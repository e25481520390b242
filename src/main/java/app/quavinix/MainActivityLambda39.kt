/*
 * Wraps a tab-selection action as a no-argument function, capturing the tab together with the
 * search, filter, map and paging state it acts on. Twenty of the captured values are MutableState
 * holders and one is a PlaceCatalogSearchState. All of them are shared by reference with whatever
 * created this wrapper.
 */
package app.quavinix

import androidx.compose.runtime.MutableState
import app.quavinix.subscription.PlaceCatalogSearchState

internal class MainActivityLambda39(
    private val tab: MainTab,
    private val searchQuery: MutableState<*>,
    private val searchResults: MutableState<*>,
    private val searching: MutableState<*>,
    private val selectedCountry: MutableState<*>,
    private val selectedCity: MutableState<*>,
    private val selectedCategory: MutableState<*>,
    private val sortOrder: MutableState<*>,
    private val filterOpen: MutableState<*>,
    private val minPrice: MutableState<*>,
    private val maxPrice: MutableState<*>,
    private val listingCount: MutableState<*>,
    private val page: MutableState<*>,
    private val catalogSearch: PlaceCatalogSearchState,
    private val selectedPlace: MutableState<*>,
    private val placeDetail: MutableState<*>,
    private val showMap: MutableState<*>,
    private val mapCenter: MutableState<*>,
    private val zoom: MutableState<*>,
    private val favorites: MutableState<*>,
    private val lastQuery: MutableState<*>,
    private val scrollPosition: MutableState<*>
) : Function0<Any?> {
    /**
     * The caller supplies no argument. onMainTabSelected receives the tab and all 21 state
     * objects, so anything it writes lands in the live screen state rather than in a copy.
     */
    override fun invoke(): Any {
        return onMainTabSelected(tab, searchQuery, searchResults, searching, selectedCountry, selectedCity, selectedCategory, sortOrder, filterOpen, minPrice, maxPrice, listingCount, page, catalogSearch, selectedPlace, placeDetail, showMap, mapCenter, zoom, favorites, lastQuery, scrollPosition)
    }
}

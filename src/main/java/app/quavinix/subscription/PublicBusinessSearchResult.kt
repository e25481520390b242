/*
 * Outcome of a public business search: either loaded items or a failure message.
 */
package app.quavinix.subscription

sealed interface PublicBusinessSearchResult {
    data class Loaded(val items: List<PublicBusinessSearchItem>) : PublicBusinessSearchResult

    data class Failed(val message: String) : PublicBusinessSearchResult
}

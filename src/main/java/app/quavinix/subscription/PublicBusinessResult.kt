/*
 * Outcome of loading one public place. Loaded carries its identity, text fields, optional images
 * and stories, while NotFound carries a displayable message and an unavailable flag.
 */
package app.quavinix.subscription

internal sealed interface PublicBusinessResult {
    data class Loaded(
        val name: String,
        val slug: String,
        val description: String,
        val address: String,
        val menuUrl: String,
        val logo: PlaceImage? = null,
        val cover: PlaceImage? = null,
        val stories: List<PlaceStory> = emptyList(),
    ) : PublicBusinessResult
    data class NotFound(
        val message: String,
        val unavailable: Boolean = false,
    ) : PublicBusinessResult
}

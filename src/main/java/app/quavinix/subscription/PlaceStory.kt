/*
 * Holds a place story and builds a list of stories from loosely typed JSON; input that is not a
 * JSONArray gives an empty list.
 */
package app.quavinix.subscription

import org.json.JSONArray
import org.json.JSONObject

data class PlaceStory(
    val id: String,
    val title: String,
    val image: PlaceImage,
)

// Reads at most 12 stories, skipping malformed entries and repeated ids.
fun parsePlaceStories(value: Any?): List<PlaceStory> {
    val array = value as? JSONArray ?: return emptyList()
    /**
     * The cap of 12 counts raw positions before filtering, so skipped entries still use slots:
     * with 15 entries and 2 bad ones among the first 12, 10 stories come back.
     */
    return (0 until minOf(array.length(), 12))
        .mapNotNull { index ->
            val item = array.opt(index) as? JSONObject ?: return@mapNotNull null
            val id = (item.opt("id") as? String)
                ?.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            val title = (item.opt("title") as? String)
                ?.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            val image = parsePlaceImage(item.opt("image")) ?: return@mapNotNull null
            PlaceStory(id, title, image)
        }
        .distinctBy { it.id }
}

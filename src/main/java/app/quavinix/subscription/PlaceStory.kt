package app.quavinix.subscription

/**
 * parsePlaceStories builds these only with a non-blank id and title and a parsed image.
 */
data class PlaceStory(
    val id: String,
    val title: String,
    val image: PlaceImage,
)

package app.quavinix.subscription

// Image reference parsed from the catalog.
data class PlaceImage(val id: String, val url: String, val width: Int, val height: Int, val byteSize: Int)

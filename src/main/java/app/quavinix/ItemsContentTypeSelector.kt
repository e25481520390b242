/*
 * Maps a lazy-list index to the content type of items[index].
 */
package app.quavinix

class ItemsContentTypeSelector(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}

package app.quavinix

/**
 * Maps an index to its item's content type, which may be null.
 */
class ItemsContentTypeSelector(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Maps a lazy-list index to the key computed for items[index].
 */
package app.quavinix

class ItemsKeySelector(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}

package app.quavinix

/**
 * Maps a list index to its item's key; out-of-range indexes throw.
 */
class ItemsKeySelector(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}

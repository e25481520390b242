package app.quavinix

// Default per-item selector for lazy lists: always yields no value
object ItemsNullKey : Function1<Any?, Void?> {
    /**
     * The Void? return type allows only null, whatever the item.
     */
    override fun invoke(item: Any?): Void? = null
}

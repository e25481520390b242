/*
 * Function object that ignores the item it receives and always returns null.
 */
package app.quavinix

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

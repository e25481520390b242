/*
 * Function object whose invoke ignores its argument and always returns null.
 */
package app.quavinix

private object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}

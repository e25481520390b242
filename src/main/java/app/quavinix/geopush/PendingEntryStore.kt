package app.quavinix.geopush

internal interface PendingEntryStore {
    fun all(): Map<String, *>
    /**
     * A missing key reads as 0 in both implementations.
     */
    fun getInt(key: String): Int
    fun putInt(key: String, value: Int)
    fun remove(key: String)

    // Increments the counter under key only the first time receiptKey is seen.
    fun recordVisitOnce(key: String, receiptKey: String)
}

/*
 * Keeps counters in an insertion-ordered map and seen receipt keys in a set, both lost with the
 * instance.
 */
package app.quavinix.geopush

internal class InMemoryPendingEntryStore : PendingEntryStore {
    private val values = linkedMapOf<String, Int>()
    private val receipts = linkedSetOf<String>()

    override fun all(): Map<String, *> = values.toMap()

    override fun getInt(key: String): Int = values[key] ?: 0

    override fun putInt(key: String, value: Int) {
        values[key] = value
    }

    override fun remove(key: String) {
        values.remove(key)
    }

    override fun recordVisitOnce(key: String, receiptKey: String) {
        // Set.add is false for a seen receipt; receipts survive remove(key), so a repeat never
        // recounts.
        if (receipts.add(receiptKey)) {
            values[key] = getInt(key) + 1
        }
    }
}

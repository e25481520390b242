/*
 * Persists counters and receipt flags in one SharedPreferences file, committing synchronously and
 * throwing IllegalStateException when a commit fails.
 */
package app.quavinix.geopush

import android.content.SharedPreferences

internal class SharedPreferencesPendingEntryStore(
    private val preferences: SharedPreferences
) : PendingEntryStore {
    override fun all(): Map<String, *> = preferences.all

    override fun getInt(key: String): Int = preferences.getInt(key, 0)

    override fun putInt(key: String, value: Int) {
        check(preferences.edit().putInt(key, value).commit()) { "Could not persist GeoPush analytics" }
    }

    override fun remove(key: String) {
        check(preferences.edit().remove(key).commit()) { "Could not clear GeoPush analytics" }
    }

    override fun recordVisitOnce(key: String, receiptKey: String) {
        // Receipt flags share the file with counters, so all() returns them too.
        if (preferences.contains(receiptKey)) {
            return
        }
        // One commit carries both the incremented counter and the receipt flag, e.g. a stored 2
        // becomes 3 with the receipt set.
        val committed = preferences.edit()
            .putInt(key, getInt(key) + 1)
            .putBoolean(receiptKey, true)
            .commit()
        check(committed) { "Could not persist GeoPush visit analytics" }
    }
}

/*
 * Keeps an installation id in private SharedPreferences. On first use it generates a random UUID
 * with an "android-" prefix and stores it. clear removes the id, so the next call creates a new
 * one.
 */
package app.quavinix.registration

import android.content.Context
import java.util.UUID

class InstallationStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getOrCreateInstallationId(): String {
        val saved = preferences.getString(KEY_INSTALLATION_ID, null)
        // A blank stored value is treated as missing and gets replaced.
        if (!saved.isNullOrBlank()) return saved

        val installationId = "android-${UUID.randomUUID()}"
        preferences.edit().putString(KEY_INSTALLATION_ID, installationId).apply()
        return installationId
    }

    fun clear() {
        preferences.edit().remove(KEY_INSTALLATION_ID).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "quavinix_installation"
        const val KEY_INSTALLATION_ID = "installation_id"
    }
}

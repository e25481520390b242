package app.quavinix.ui.theme

import android.content.Context

/**
 * Keeps the chosen theme across starts as AppThemeMode.storedValue; an unknown or missing value
 * reads as System.
 */
class ThemePreferenceStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun load(): AppThemeMode {
        val stored = preferences.getString(KEY_THEME_MODE, null)
        return AppThemeMode.entries.firstOrNull { it.storedValue == stored } ?: AppThemeMode.System
    }

    fun save(mode: AppThemeMode) {
        preferences.edit().putString(KEY_THEME_MODE, mode.storedValue).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "quavinix_theme"
        const val KEY_THEME_MODE = "theme_mode"
    }
}

/*
 * Lists the theme choices, each pairing a persisted string key with its display label.
 */
package app.quavinix.ui.theme

enum class AppThemeMode(
    val storedValue: String,
    val label: String,
) {
    System("system", "Как на устройстве"),
    Light("light", "Светлая"),
    Dark("dark", "Тёмная"),
}

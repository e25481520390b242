/*
 * Defines three main tabs in declaration order, each with a text label.
 */
package app.quavinix

internal enum class MainTab(val label: String) {
    Subscriptions("Места"),
    History("Сообщения"),
    Profile("Профиль"),
}

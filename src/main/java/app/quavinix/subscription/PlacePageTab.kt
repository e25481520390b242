/*
 * Lists the place page's tabs, each pairing a short label with a longer description.
 */
package app.quavinix.subscription

enum class PlacePageTab(val label: String, val description: String) {
    Messages("Сообщения", "Сообщения места"),
    Bonuses("Бонусы", "Бонусы места"),
}

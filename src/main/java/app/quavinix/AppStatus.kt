package app.quavinix

/**
 * Only two states; data objects give stable equality and readable toString.
 */
sealed interface AppStatus {
    data object Loading : AppStatus
    data object Ready : AppStatus
}

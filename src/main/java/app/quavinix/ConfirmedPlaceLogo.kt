/*
 * Holds an optional place logo together with a numeric revision.
 */
package app.quavinix

import app.quavinix.subscription.PlaceImage

internal data class ConfirmedPlaceLogo(
    val revision: Long,
    val logo: PlaceImage?,
)

/*
 * Carries two counts, completed and failed, returned together as one value.
 */
package app.quavinix.notifications

internal data class DeliveryEffectsReconciliationResult(
    val completed: Int,
    val failed: Int,
)

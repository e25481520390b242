/*
 * Runs one pending reconciliation pass and suspends until it returns.
 */
package app.quavinix

import app.quavinix.notifications.NotificationDeliveryEffectsReconciler

internal suspend fun reconcileDeliveryEffects(reconciler: NotificationDeliveryEffectsReconciler) {
    reconciler.reconcilePending()
}

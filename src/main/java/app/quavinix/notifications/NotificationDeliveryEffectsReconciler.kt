/*
 * Performs the deferred side effects of a received notification history entry: it shows the system
 * notification, reports it as shown, queues image work and then clears the pending flag in the
 * store. reconcilePending walks the pending entries from the store and counts the outcomes, while
 * reconcile handles one id. reconcile runs under a lock shared by all instances, so two callers
 * never run effects for the same entry at once. The pending flag is cleared only after the other
 * effects return, so a throwing presenter, reporter or scheduler leaves the entry pending for a
 * later pass.
 */
package app.quavinix.notifications

class NotificationDeliveryEffectsReconciler(
    private val store: NotificationDeliveryEffectsStore,
    private val presenter: SystemNotificationPresenter,
    private val eventReporter: NotificationEventReporter,
    private val imageScheduler: NotificationImageScheduler,
) {
    internal fun reconcilePending(): DeliveryEffectsReconciliationResult {
        var completed = 0
        var failed = 0

        // Each entry is reconciled by id, so reconcile re-reads it under the lock; an entry that
        // another caller finished in the meantime returns false and counts as neither completed
        // nor failed.
        store.listPendingDeliveryEffects().forEach { item ->
            try {
                if (reconcile(item.id)) completed += 1
            } catch (error: RuntimeException) {
                failed += 1
            }
        }

        return DeliveryEffectsReconciliationResult(completed, failed)
    }

    fun reconcile(historyId: Long): Boolean =
        synchronized(reconciliationLock) {
            val item = store.getDeliveryEffectsItem(historyId) ?: return@synchronized false
            // Checking the flag again under the lock means a repeat call for an id that is already
            // complete does nothing.
            if (!item.deliveryEffectsPending) return@synchronized false

            // Without a ready image the notification is shown right away; images are handled by the scheduler.
            val logoReady = isReady(item.businessLogoUrl, item.businessLogoState)
            val imageReady = isReady(item.imageUrl, item.imageState)
            // Example: a logo in state "pending" and no image URL make both flags false, so the
            // notification is shown here and the logo is still queued below.
            if (!logoReady && !imageReady) {
                presenter.show(item)
            }

            eventReporter.reportShown(item)

            if (shouldScheduleImages(item)) {
                imageScheduler.enqueue(item)
            }

            // The store's result becomes the return value, so false means the flag was not cleared
            // by this call.
            store.markDeliveryEffectsComplete(item.id)
        }

    /**
     * Only these two states are queued; any other state, or a null URL, is left alone.
     */
    private fun shouldScheduleImage(imageState: String?): Boolean =
        imageState == "pending" || imageState == "ready"

    private fun shouldScheduleImages(item: NotificationHistoryItem): Boolean =
        (item.businessLogoUrl != null && shouldScheduleImage(item.businessLogoState)) ||
            (item.imageUrl != null && shouldScheduleImage(item.imageState))

    private fun isReady(url: String?, state: String?): Boolean =
        url != null && state == "ready"

    private companion object {
        private val reconciliationLock = Any()
    }
}

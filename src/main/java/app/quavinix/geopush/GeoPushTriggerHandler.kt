/*
 * Turns geofence transitions into promotional notifications, allowing at most one pending eligible
 * visit per frequency window. Every public entry point runs under the shared
 * geoPushTransitionMutex, so concurrent transitions cannot interleave their reads and writes of
 * the visit store. On an enter, a visit is recorded as eligible or not, and reconcileVisits then
 * acts on it. An ineligible or stale visit is closed. Otherwise the notification is saved to
 * history and its delivery effects are reconciled. Accounting (frequency, analytics, visit
 * completion) happens only once history shows no delivery effects pending.
 */
package app.quavinix.geopush

import android.content.Context
import app.quavinix.notifications.AndroidSystemNotificationPresenter
import app.quavinix.notifications.NoOpNotificationEventReporter
import app.quavinix.notifications.NoOpNotificationImageScheduler
import app.quavinix.notifications.NotificationDeliveryEffectsReconciler
import app.quavinix.notifications.NotificationHistoryReader
import app.quavinix.notifications.NotificationHistoryWriter
import app.quavinix.notifications.PushPayload
import app.quavinix.notifications.RoomNotificationHistoryStore
import app.quavinix.notifications.SystemNotificationPresenter
import kotlinx.coroutines.sync.withLock

class GeoPushTriggerHandler(
    private val repository: GeoPushZoneRepository,
    private val visitStore: GeoPushVisitStore,
    private val frequencyStore: GeoPushFrequencyStore,
    private val historyWriter: NotificationHistoryWriter,
    private val historyReader: NotificationHistoryReader,
    private val presenter: SystemNotificationPresenter,
    private val analyticsQueue: GeoPushAnalyticsQueueWriter,
    private val clockMillis: () -> Long = { System.currentTimeMillis() }
) {
    // Built with no-op event reporting and image scheduling, so only the history writer and
    // presenter passed here take part.
    private val deliveryEffectsReconciler = NotificationDeliveryEffectsReconciler(
        historyWriter,
        presenter,
        NoOpNotificationEventReporter,
        NoOpNotificationImageScheduler
    )

    // Every dependency is built from the application context, so the handler never keeps an
    // Activity alive.
    constructor(context: Context) : this(
        repository = GeoPushZoneStore.create(context.applicationContext),
        visitStore = GeoPushZoneStore.createVisitStore(context.applicationContext),
        frequencyStore = GeoPushFrequencyStore(context.applicationContext),
        historyWriter = RoomNotificationHistoryStore.create(context.applicationContext),
        historyReader = RoomNotificationHistoryStore.create(context.applicationContext),
        presenter = AndroidSystemNotificationPresenter(context.applicationContext),
        analyticsQueue = GeoPushAnalyticsQueue.create(context.applicationContext)
    )

    // Returns true only when reconciling this zone's visits reports a reconciliation. An unknown
    // zone, an exit or an inactive zone returns false.
    suspend fun handle(zoneId: String, transition: GeoPushTransition = GeoPushTransition.ENTER): Boolean =
        geoPushTransitionMutex.withLock {
            val zone = repository.getZone(zoneId) ?: return false
            if (transition == GeoPushTransition.EXIT) {
                // An exit only records the exit and does not reconcile any visits.
                visitStore.observeExit(zoneId)
                return false
            }
            if (zone.status != "active") return false
            val now = clockMillis()
            // A null marker makes sameWindowUnresolved false, so only canShow decides eligibility.
            val frequencyMarker = frequencyStore.markerFor(zone, now)
            // An eligible pending visit in the same frequency window that is still deliverable blocks a new one.
            val sameWindowUnresolved = frequencyMarker != null && visitStore.pendingVisits()
                .any { visit ->
                    visit.eligible &&
                        frequencyStore.markerFor(visit.zone, visit.startedAtMillis) == frequencyMarker &&
                        (repository.getZone(visit.zone.zoneId)?.status == "active" || hasCompletedHistory(visit))
                }
            // For example, if zone A was entered in window W and its visit is still pending and
            // deliverable, entering zone B in window W gives eligible = false.
            val eligible = !sameWindowUnresolved && frequencyStore.canShow(zone, now)
            // Ineligible visits are recorded too; reconcileVisits then closes them without
            // notifying.
            visitStore.observeEnter(zone, now, eligible)
            // Limited to this zone, so other zones' pending visits wait for reconcilePending.
            reconcileVisits(zoneId)
        }

    suspend fun reconcilePending(): Boolean =
        geoPushTransitionMutex.withLock {
            reconcileVisits()
        }

    // Never saves or presents anything; it only finishes accounting for visits whose delivery
    // already completed.
    suspend fun reconcileCompletedHistory() {
        geoPushTransitionMutex.withLock {
            visitStore.pendingVisits()
                .filter { it.eligible }
                .forEach { visit ->
                    try {
                        if (hasCompletedHistory(visit)) completeAccounting(visit)
                    } catch (e: RuntimeException) {
                        // A failing visit is skipped; the others are still processed.
                    }
                }
        }
    }

    // False when no history item exists for the delivery id or when its effects are still pending.
    private fun hasCompletedHistory(visit: GeoPushVisit): Boolean =
        historyReader.getByDeliveryId(visit.deliveryId)?.deliveryEffectsPending == false

    private suspend fun completeAccounting(visit: GeoPushVisit) {
        // Completing the visit comes last, so a throw in recordShown or recordVisit leaves the
        // visit pending for a later pass.
        frequencyStore.recordShown(visit.zone, visit.startedAtMillis)
        analyticsQueue.recordVisit(visit.zone.campaignId, visit.day, visit.deliveryId)
        visitStore.complete(visit.deliveryId)
    }

    private suspend fun reconcileVisits(zoneId: String? = null): Boolean {
        var reconciled = false
        visitStore.pendingVisits()
            .filter { zoneId == null || it.zone.zoneId == zoneId }
            .forEach { visit ->
                try {
                    // Ineligible visits are closed with no frequency or analytics record.
                    if (!visit.eligible) {
                        visitStore.complete(visit.deliveryId)
                        return@forEach
                    }
                    // Already-delivered visits go straight to accounting instead of being saved
                    // again.
                    if (hasCompletedHistory(visit)) {
                        completeAccounting(visit)
                        return@forEach
                    }
                    val activeZone = repository.getZone(visit.zone.zoneId)
                    // The zone was removed or deactivated since entry, so the visit is dropped.
                    if (activeZone?.status != "active") {
                        visitStore.complete(visit.deliveryId)
                        return@forEach
                    }
                    val saveResult = historyWriter.save(
                        PushPayload(
                            "promo",
                            visit.zone.title,
                            visit.zone.body,
                            visit.zone.primaryButtonUrl,
                            "geopush:${visit.zone.campaignId}",
                            visit.deliveryId
                        ),
                        visit.zone.businessName,
                        visit.zone.businessSlug
                    )
                    // Reconcile is evaluated before the old flag, so it runs for every visit even
                    // after reconciled is true.
                    reconciled = deliveryEffectsReconciler.reconcile(saveResult.item.id) || reconciled
                    // If effects are still pending, the visit stays pending for a later
                    // reconciliation.
                    if (hasCompletedHistory(visit)) completeAccounting(visit)
                } catch (e: RuntimeException) {
                    // A failing visit is skipped; the others are still processed.
                }
            }
        return reconciled
    }
}

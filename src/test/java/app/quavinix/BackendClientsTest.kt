/*
 * Robolectric tests that drive the app's registration, subscription, catalogue and visitor-report
 * clients over HTTPS against the in-process BackendServer. A server is started before each test at
 * the configured base URL, and every client is pointed at that same URL. BackendServer.start keeps
 * the first server in a static field and returns it on later calls, so tests in one run share its
 * in-memory registrations, subscriptions and reports.
 */
package app.quavinix

import app.quavinix.registration.InstallationRegistrationClient
import app.quavinix.registration.RegistrationResult
import app.quavinix.registration.StaticDeviceTokenProvider
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import app.quavinix.reports.PendingVisitorReport
import app.quavinix.reports.VisitorReportClient
import app.quavinix.reports.VisitorReportStore
import app.quavinix.reports.VisitorReportTarget
import app.quavinix.reports.newReportPayload
import app.quavinix.reports.sendPendingReport
import app.quavinix.reports.VisitorReportResult
import app.quavinix.subscription.PublicBusinessCatalogResult
import app.quavinix.subscription.PublicBusinessClient
import app.quavinix.subscription.PublicBusinessResult
import app.quavinix.subscription.SubscribeScreenState
import app.quavinix.subscription.SubscriptionClient
import app.quavinix.subscription.SubscriptionResult
import app.quavinix.subscription.SubscriptionsListResult
import backend.BackendServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own clients against the backend stand-in at BuildConfig.QUAVINIX_BACKEND_BASE_URL. */
@RunWith(RobolectricTestRunner::class)
class BackendClientsTest {
    private val base = BuildConfig.QUAVINIX_BACKEND_BASE_URL

    @Before
    fun startBackend() {
        // Only the first call in a run creates and binds the server; every later call returns the
        // one already listening.
        BackendServer.start(base)
    }

    @Test
    fun registrationAndSubscriptionsAreStoredAndListed() = runBlocking {
        val id = "android-clients-test"
        // Registered means the server accepted a non-blank installation id together with the fixed
        // token "token-1".
        val registered = InstallationRegistrationClient(base, StaticDeviceTokenProvider("token-1")).register(id)
        assertTrue(registered is RegistrationResult.Registered)

        val client = SubscriptionClient(base)
        val place = SubscribeScreenState("Книжная лавка", "knizhnaya-lavka")
        assertEquals(SubscriptionResult.Subscribed("knizhnaya-lavka"), client.subscribe(id, place))
        val listed = client.listSubscriptions(id) as SubscriptionsListResult.Loaded
        assertEquals(listOf("knizhnaya-lavka"), listed.items.map { it.businessSlug })
        // 96 is the logo width that the server reports for this place, which it adds to each
        // listed subscription as business_logo.
        assertEquals(96, listed.items.single().businessLogo?.width)

        assertTrue(client.unsubscribe(id, "knizhnaya-lavka") is SubscriptionResult.Unsubscribed)
        // Unsubscribing removes only this slug, so this installation's list comes back empty; the
        // test-specific id keeps other tests' subscriptions out.
        assertEquals(emptyList<Any>(), (client.listSubscriptions(id) as SubscriptionsListResult.Loaded).items)
        // The server answers 404 for an unknown slug before storing anything, and the client maps
        // that to Failed.
        assertTrue(client.subscribe(id, place.copy(businessSlug = "no-such-place")) is SubscriptionResult.Failed)
    }

    @Test
    fun catalogPagesFollowTheCursorAndUnknownPlaceIsNotFound() {
        val client = PublicBusinessClient(base)
        // An empty query matches every place, and the server's default limit of 20 fills the first
        // page.
        val first = client.catalogPage("") as PublicBusinessCatalogResult.Loaded
        assertEquals(20, first.items.size)
        // The first page's cursor is "20", so the second page holds places 20 up to the end; a
        // null nextCursor means 20 plus 20 reached the total, which puts it between 21 and 40.
        val second = client.catalogPage("", first.nextCursor) as PublicBusinessCatalogResult.Loaded
        assertTrue(second.items.isNotEmpty())
        assertEquals(null, second.nextCursor)
        // No slug appears on both pages, so the cursor neither repeats nor overlaps items.
        assertTrue((first.items + second.items).map { it.slug }.toSet().size == first.items.size + second.items.size)

        val place = client.load("kofeinya-na-uglu") as PublicBusinessResult.Loaded
        assertEquals(2, place.stories.size)
        // The server answers 404 with found=false for an unknown slug, which the client reads as
        // NotFound.
        assertTrue(client.load("no-such-place") is PublicBusinessResult.NotFound)
    }

    @Test
    fun reportIsAcceptedOnceForItsOperationAndIncompleteOneIsRejected() {
        val client = VisitorReportClient(base)
        val payload = JSONObject()
            .put("installation_id", "android-clients-test")
            .put("operation_id", "op-1")
            .put("target_type", "sender")
            .put("business_slug", "kofeinya-na-uglu")
            .put("reason", "spam")
            .put("comment", "")
            .toString()
        val first = client.submit(payload) as VisitorReportResult.Accepted
        // The server keys reports by operation_id, so a resubmit returns the stored report_id
        // unchanged instead of adding a second report.
        assertEquals(first, client.submit(payload))
        // A blank reason fails the server's required-field check with 400, which the client reads
        // as Rejected.
        assertTrue(client.submit(JSONObject(payload).put("reason", "").toString()) is VisitorReportResult.Rejected)
    }

    @Test
    fun aReportThatIsNotConfirmedKeepsItsDraftUntilARetryIsAccepted() = runBlocking {
        val store = VisitorReportStore(ApplicationProvider.getApplicationContext())
        val target = VisitorReportTarget.sender("Кофейня на углу", "kofeinya-na-uglu")
        val report = PendingVisitorReport(target, newReportPayload(target, "android-draft", "fraud", "Обманули"))
        val pending = mutableStateOf<PendingVisitorReport?>(report)
        val reportId = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        // Nothing listens on port 1, so this send fails; error is set and the draft stays in the
        // store.
        sendPendingReport(store, report, VisitorReportClient("https://localhost:1"), mutableStateOf(true), reportId, error, pending)
        assertTrue(error.value != null)
        assertEquals(report, store.pending("android-draft", target))

        // The retry reaches the server, so reportId is filled and the draft is dropped from the
        // store.
        sendPendingReport(store, report, VisitorReportClient(base), mutableStateOf(true), reportId, error, pending)
        assertTrue(reportId.value != null)
        assertEquals(null, store.pending("android-draft", target))
        // The server's reports map keeps insertion order, so its last key is the operation stored
        // by this retry.
        assertEquals(report.operationId, reportOperations().last())
    }

    /**
     * Calling start again returns the running server, which gives access to its reports map.
     */
    private fun reportOperations() = BackendServer.start(base).reports.keys.toList()
}

package app.quavinix

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.room.MultiInstanceInvalidationService
import androidx.room.RoomDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.quavinix.geopush.GeoPushZoneStore
import app.quavinix.notifications.RoomNotificationHistoryStore
import backend.BackendServer
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the backend stand-in at BuildConfig.QUAVINIX_BACKEND_BASE_URL and WorkManager before the app starts, and
 * closes and forgets the process-wide Room databases after each test (Robolectric gives every test
 * new app files, but the app's singletons outlive a test).
 */
class AppUnderTest : TestRule {
    lateinit var backend: BackendServer

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            backend = BackendServer.start(BuildConfig.QUAVINIX_BACKEND_BASE_URL)
            // A previous test's late work may have posted callbacks for its own, finished application;
            // they are run off here, so they cannot fail this test.
            val mainLooper = shadowOf(Looper.getMainLooper())
            for (attempt in 1..10) if (runCatching { mainLooper.idle() }.isSuccess) break
            // Room's multi-instance invalidation binds its own service, as a device would.
            val application = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(application).setComponentNameAndServiceForBindService(
                ComponentName(application, MultiInstanceInvalidationService::class.java),
                Robolectric.setupService(MultiInstanceInvalidationService::class.java).onBind(Intent()),
            )
            // On a device androidx.startup initializes WorkManager; here the host does it, running
            // work on the calling thread once its constraints are met.
            WorkManagerTestInitHelper.initializeTestWorkManager(
                ApplicationProvider.getApplicationContext(),
                Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
            )
            try {
                base.evaluate()
            } finally {
                forget(RoomNotificationHistoryStore.Companion)
                forget(GeoPushZoneStore.Companion)
            }
        }
    }

    private fun forget(companion: Any) {
        val holder = companion.javaClass.enclosingClass.getDeclaredField("sharedDatabase")
        holder.isAccessible = true
        (holder.get(null) as RoomDatabase?)?.close()
        holder.set(null, null)
    }
}

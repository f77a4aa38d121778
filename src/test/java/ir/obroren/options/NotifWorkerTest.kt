package ir.obroren.options

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class NotifWorkerTest {
    private val stand = StandIn().start().use()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("obroren", Context.MODE_PRIVATE)

    @After fun stop() = stand.stop()

    private fun runWorker(): Result =
        TestWorkerBuilder.from(app, NotifWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()

    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun startLeavesADeviceIdAndSchedulesTheWorker() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        val id = prefs.getString("deviceId", "")!!
        assertEquals(36, id.length)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(id, prefs.getString("deviceId", ""))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("obroren_notif").get()
        assertEquals(1, work.size)
        assertEquals(WorkInfo.State.ENQUEUED, work[0].state)
        assertEquals(true, work[0].tags.contains(NotifWorker::class.java.name))
    }

    @Test fun postsNewItemsOnceAndKeepsTheLargestId() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dev = prefs.getString("deviceId", "")!!
        stand.addNotif("other-device", "x", "y")
        val ids = (1..3).map { stand.addNotif(dev, "عنوان $it", "متن $it") }
        assertEquals(Result.success(), runWorker())
        assertEquals(listOf("عنوان 1", "عنوان 2", "عنوان 3"), posted().map { shadowOf(it).contentTitle.toString() }.sorted())
        assertEquals(listOf("متن 1", "متن 2", "متن 3"), posted().map { shadowOf(it).contentText.toString() }.sorted())
        assertEquals(ids.last(), prefs.getLong("lastNotifiedId", 0))
        assertEquals(Result.success(), runWorker())
        assertEquals(3, posted().size)
        assertEquals(ids.last(), prefs.getLong("lastNotifiedId", 0))
    }

    @Test fun retriesWithTheServerDown() {
        prefs.edit().putLong("lastNotifiedId", 7).apply()
        stand.stop()
        assertEquals(Result.retry(), runWorker())
        assertEquals(7, prefs.getLong("lastNotifiedId", 0))
    }
}

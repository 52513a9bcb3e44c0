/*
 * Robolectric tests that drive shifts end to end against the stub backend. They sign in through
 * the login screen, start the tracking service from the shift screen or directly, simulate GPS
 * fixes and battery broadcasts, and run the two WorkManager jobs. Helpers build fixes a set
 * distance north of the office, start the service from the intent the app queued, read the local
 * event queue, and release queued work by meeting its network constraint. Services built here are
 * collected in a list and destroyed after each test.
 */
package dev.lanvafen

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import dev.lanvafen.data.api.ApiClient
import dev.lanvafen.data.api.TimeLogApiService
import dev.lanvafen.data.api.models.CheckInRequest
import dev.lanvafen.data.api.models.TimeLogResponse
import dev.lanvafen.data.local.AppDatabase
import dev.lanvafen.data.local.TimeLogEntity
import dev.lanvafen.data.repository.ShiftEventRepository
import dev.lanvafen.data.repository.ShiftRepository
import dev.lanvafen.location.ShiftTrackingService
import dev.lanvafen.location.model.GeozoneTarget
import dev.lanvafen.ui.login.LoginActivity
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class BackgroundTest : AppTest() {
    /**
     * Order 1 launches the login activity only after the order-0 backend rule has pointed the app
     * at the stub server.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<LoginActivity>()

    /**
     * The last argument, 150f, is the zone radius in metres: fixes 0 m and 50 m north lie inside
     * it, and 300 m north lies outside.
     */
    private val office = GeozoneTarget("geo-office", "Офис", 55.751244, 37.618423, 150f)
    private val lm get() = app.getSystemService(LocationManager::class.java)
    private val db get() = AppDatabase.getInstance(app)
    private val services = mutableListOf<ServiceController<ShiftTrackingService>>()

    @After
    fun destroyServices() = services.forEach { it.destroy() }

    /** A GPS fix [north] metres north of the office centre (radius 150 m), taken now. */
    private fun fix(north: Double, mock: Boolean = false) = Location(LocationManager.GPS_PROVIDER).apply {
        // One degree of latitude is about 111 195 m, so north / 111_195 turns metres into degrees;
        // 300 m gives about 0.0027° north of the centre. The fix has 5 m accuracy and is stamped
        // with the current time.
        latitude = office.latitude + north / 111_195; longitude = office.longitude; accuracy = 5f
        time = System.currentTimeMillis(); isMock = mock
    }

    /** Creates and starts the service with a started intent, as Android does. */
    private fun startService(intent: Intent) = Robolectric.buildService(ShiftTrackingService::class.java, intent)
        .create().startCommand(0, 1).also { services += it }

    /**
     * Starts the service through the app's own helper, then builds it from the intent that call
     * queued, because the shadow application only records started services and does not run them.
     */
    private fun startedService(): ShiftTrackingService {
        ShiftTrackingService.start(app, "shift-1", office)
        return startService(shadowOf(app).nextStartedService).get()
    }

    /**
     * Reads only unsynced events, so an event the worker has uploaded and deleted drops out of
     * this list.
     */
    private fun events() = runBlocking { db.pendingShiftEventDao().getUnsyncedEvents().map { it.type } }
    private fun seen(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Meets the network constraint of the app's queued unique work, as a connected device does. */
    private fun runQueued(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
        .filter { it.state == WorkInfo.State.ENQUEUED }
        .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }

    /** Waits until ShiftEventSyncWorker has uploaded an event of [type] and emptied the local queue. */
    private fun awaitAtServer(type: String) = compose.awaitUntil {
        // Runs again on each poll, because a retried or newly queued job comes back as ENQUEUED
        // and needs its constraint met again.
        runQueued("lanvafen_shift_event_sync")
        // Waits for both the event at the server and an empty local queue, so the deletion after
        // the upload has also happened.
        backend.events.any { it.type == type } && events().isEmpty()
    }

    /**
     * Sticky, so a receiver registered later still gets the latest level; with a scale of 100 the
     * level is a percentage.
     */
    private fun battery(pct: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, pct).putExtra(BatteryManager.EXTRA_SCALE, 100)
    )

    /** Signs the worker in with a fresh fix at the office; the shift screen then offers to start. */
    private fun openShiftScreenAtOffice() {
        // The permissions and an office-centre fix are set before sign-in, so they are already in
        // place when the shift screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(lm).simulateLocation(fix(0.0))
        compose.signIn("worker", "worker123")
        compose.awaitUntil { seen("Начать смену") }
    }

    @Test
    fun shiftStartedOnScreenIsMonitoredAndEndedFromNotification() {
        openShiftScreenAtOffice()
        compose.onNodeWithText("Начать смену").performScrollTo().performClick()
        var intent: Intent? = null
        // The shift screen starts the service itself; the test waits for that intent and then
        // builds the service from it.
        compose.awaitUntil { intent = shadowOf(app).nextStartedService; intent != null }
        val controller = startService(intent!!)
        val service = controller.get()
        // The service must track the id the server gave the check-in, not a locally made one.
        assertEquals(backend.timeLogs.single().id, service.activeShiftId)
        // Fixes go through the LocationManager once the service's tracker listens
        val gps = shadowOf(lm)
        compose.awaitUntil { gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        // Two outside fixes are needed, because a single one records no exit, as
        // zoneExitNeedsTwoConsecutiveFixesOutside shows.
        repeat(2) { gps.simulateLocation(fix(300.0)) }
        awaitAtServer("ZONE_EXIT")
        gps.simulateLocation(fix(0.0))
        awaitAtServer("ZONE_ENTER")
        // This fix is inside the zone but flagged as mock, so the next expected event is the spoof
        // alert rather than a zone change.
        gps.simulateLocation(fix(0.0, mock = true))
        awaitAtServer("MOCK_LOCATION_DETECTED")
        // The events are compared as a list, so both the set and the order of arrival matter.
        assertEquals(listOf("ZONE_EXIT", "ZONE_ENTER", "MOCK_LOCATION_DETECTED"), backend.events.map { it.type })
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(ShiftTrackingService.ALERT_NOTIFICATION_ID_SPOOF)
        assertEquals("Внимание: Fake GPS!", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        // "Завершить смену" on the ongoing notification
        val stop = shadowOf(service).lastForegroundNotification.actions.single()
        assertEquals("Завершить смену", stop.title)
        stop.actionIntent.send()
        // Sending the PendingIntent only records a service start in Robolectric, so the test
        // delivers that intent to the running service as its second start command.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        compose.awaitUntil { shadowOf(service).isForegroundStopped }
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(runBlocking { db.timeLogDao().getActiveShift() })
        // The stop leaves no active local shift and exactly one unsynced log, marked COMPLETED,
        // waiting for the immediate sync job.
        assertEquals("COMPLETED", runBlocking { db.timeLogDao().getUnsyncedLogs() }.single().status)
        // Connected, the queued check-out closes the shift at the server
        compose.awaitUntil { runQueued("lanvafen_sync_immediate"); backend.timeLogs.single().status == "COMPLETED" }
        assertNotNull(backend.timeLogs.single().endTime)
    }

    @Test
    fun offlineCheckInReachesServerWhenSyncWorkerRuns() {
        openShiftScreenAtOffice()
        // The backend goes down after sign-in, so the check-in itself happens offline and is
        // queued.
        backend.stop()
        compose.onNodeWithText("Начать смену").performScrollTo().performClick()
        compose.awaitUntil { seen("Не синхронизировано: 1") }
        assertTrue(backend.timeLogs.isEmpty())
        // An address the URL parser refuses is not kept: requests still go out
        assertThrows(IllegalArgumentException::class.java) { ApiClient.updateBaseUrl(app, "bad host") }
        ApiClient.getTimeLogService(app)
        // The server is back (on a new port, so the setting follows it)
        ApiClient.updateBaseUrl(app, backend.start())
        // The unsynced count drops to 0 only after the immediate job has run with its constraint
        // met against the restarted server.
        compose.awaitUntil { runQueued("lanvafen_sync_immediate"); seen("Не синхронизировано: 0") }
        val log = backend.timeLogs.single()
        assertEquals("geo-office", log.geozoneId)
        // After syncing, the local active shift must carry the server's id.
        assertEquals(log.id, runBlocking { db.timeLogDao().getActiveShift() }!!.id)
    }

    @Test
    fun offlineCheckInAndCheckOutBothReachServerWithTheirPlaces() = runBlocking<Unit> {
        // Signs in first so later requests are authorised, then takes the server down so both the
        // check-in and the check-out go to the local queue.
        compose.signIn("worker", "worker123")
        val dao = db.timeLogDao()
        backend.stop()
        // secureTimeManager is left to the constructor's default here.
        val offline = ShiftRepository(dao, ApiClient.getTimeLogService(app), currentUserId = "user-worker")
        offline.checkIn(office, office.latitude, office.longitude, bssid = null).getOrThrow()
        // A point 50 m north is still inside the 150 m radius, so the check-out happens within the
        // zone.
        val end = fix(50.0)
        offline.checkOut(office, end.latitude, end.longitude, "a4:2b:b0:11:22:33").getOrThrow()
        ApiClient.updateBaseUrl(app, backend.start())
        // Both queued rows, the check-in and the check-out, count as sent, giving 2.
        assertEquals(2, ShiftRepository(dao, ApiClient.getTimeLogService(app), currentUserId = "user-worker").syncPendingLogs())
        // single() requires the check-out to close the same server log instead of creating a
        // second one.
        val log = backend.timeLogs.single()
        assertEquals("COMPLETED", log.status)
        // The 1e-9 tolerance allows for rounding of the coordinates on their way through the queue
        // and the server.
        assertEquals(office.latitude, log.latitude!!, 1e-9)
        assertEquals(end.latitude, log.endLatitude!!, 1e-9)
        assertEquals("a4:2b:b0:11:22:33", log.endBssid)
    }

    @Test
    fun serviceRecreatedAfterProcessDeathStillWatchesTheZone() = runBlocking<Unit> {
        // A local active row for shift-1 must exist, as it would after a check-in made before the
        // process died.
        db.timeLogDao().insertLog(TimeLogEntity("shift-1", "user-worker", "geo-office", "2026-03-01T08:00:00.000Z", status = "active"))
        ShiftTrackingService.start(app, "shift-1", office)
        val intent = shadowOf(app).nextStartedService
        val first = Robolectric.buildService(ShiftTrackingService::class.java, intent).create()
        // Calls onStartCommand directly only to read which restart flag the service returns.
        val flag = first.get().onStartCommand(intent, 0, 1)
        // Destroying the first instance plays the part of the killed process.
        first.destroy()
        // Android recreates the killed service: one that asks for redelivery gets its last intent again, a sticky one none
        val service = Robolectric.buildService(ShiftTrackingService::class.java).create().also { services += it }.get()
        // Whether the service gets its intent back or null, the test expects it to resume watching
        // shift-1.
        service.onStartCommand(if (flag == Service.START_REDELIVER_INTENT) intent else null, Service.START_FLAG_REDELIVERY, 2)
        compose.awaitUntil { service.activeShiftId == "shift-1" }
        // Fixes are fed straight to handleLocationUpdate, bypassing the LocationManager.
        repeat(2) { service.handleLocationUpdate(fix(300.0)) }
        // No worker runs here, so the exit stays in the local queue where events() can read it.
        assertEquals(listOf("ZONE_EXIT"), events())
    }

    @Test
    fun notificationStopAfterOfflineCheckInQueuesBoth() = runBlocking<Unit> {
        val dao = db.timeLogDao()
        // isSynced = false stands for a check-in that never reached the server.
        dao.insertLog(TimeLogEntity("shift-1", "user-worker", "geo-office", "2026-03-01T08:00:00.000Z", status = "active", isSynced = false))
        val service = startedService()
        // ACTION_STOP_SHIFT arrives as a second start command, like the notification button in the
        // first test.
        service.onStartCommand(Intent(app, ShiftTrackingService::class.java).setAction(ShiftTrackingService.ACTION_STOP_SHIFT), 0, 2)
        compose.awaitUntil { shadowOf(service).isStoppedBySelf }
        // The pending check-in and the new check-out are both queued, in that order.
        assertEquals(listOf("CHECK_IN", "CHECK_OUT"), dao.getUnsyncedLogs().map { it.actionType })
    }

    @Test
    fun zoneExitNeedsTwoConsecutiveFixesOutside() = runBlocking<Unit> {
        val service = startedService()
        service.handleLocationUpdate(fix(300.0))
        assertEquals(emptyList<String>(), events())
        // An inside fix between two outside ones breaks the run, so no exit is recorded yet.
        service.handleLocationUpdate(fix(0.0))
        service.handleLocationUpdate(fix(300.0))
        assertEquals(emptyList<String>(), events())
        // Together with the previous fix this is a run of three outside fixes, and it still
        // records only one ZONE_EXIT.
        repeat(2) { service.handleLocationUpdate(fix(300.0)) }
        assertEquals(listOf("ZONE_EXIT"), events())
    }

    @Test
    fun lowBatteryAlertsOnceAndIsReArmedAt20Percent() {
        // The service polls every 5 s; GPS off/on marks the polls that record no battery alert
        fun count(type: String) = events().count { it == type }
        fun next(pct: Int, gpsOn: Boolean) {
            Thread.sleep(1_000) // the poll just seen reads the battery right after its GPS check
            battery(pct)
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn)
        }
        // The battery is at 14 % before the service starts, so its first poll raises the alert.
        battery(14)
        startedService()
        compose.awaitUntil { count("LOW_BATTERY") == 1 }
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(ShiftTrackingService.ALERT_NOTIFICATION_ID_BATTERY))
        next(19, false)
        compose.awaitUntil { count("GPS_DISABLED") == 1 }
        // Drops back to 14 % without having reached 20 %, so no new alert.
        next(14, true)
        compose.awaitUntil { count("GPS_RESTORED") == 1 }
        // Reaching 20 % re-arms the alert, which is why the next drop to 14 % raises a second
        // LOW_BATTERY.
        next(20, false)
        compose.awaitUntil { count("GPS_DISABLED") == 2 }
        assertEquals(1, count("LOW_BATTERY")) // neither 19 % nor 14 % again alerted
        next(14, true)
        compose.awaitUntil { count("LOW_BATTERY") == 2 }
    }

    @Test
    fun sentEventBatchIsDeletedAndRefusedOneStaysQueued() = runBlocking<Unit> {
        // Uses the repository directly, without the worker, so each sync's return value can be
        // checked.
        val repo = ShiftEventRepository(db.pendingShiftEventDao(), ApiClient.getTimeLogService(app))
        repo.recordEvent("shift-1", "ZONE_EXIT", "out")
        repo.recordEvent("shift-1", "ZONE_ENTER", "in")
        assertEquals(0, repo.syncPendingEvents()) // not signed in: 401
        assertEquals(2, events().size)
        compose.signIn("worker", "worker123")
        // Once signed in, both queued events are accepted in one call.
        assertEquals(2, repo.syncPendingEvents())
        assertEquals(setOf("ZONE_EXIT", "ZONE_ENTER"), backend.events.map { it.type }.toSet())
        // Sent events are deleted rather than only flagged, so the shift's event flow yields
        // nothing.
        assertEquals(0, db.pendingShiftEventDao().getEventsForShiftFlow("shift-1").first().size)
    }

    @Test
    fun offlineLogSyncStopsAtFirstException() = runBlocking<Unit> {
        val dao = db.timeLogDao()
        // Two unsynced active logs with createdAt 1 and 2, so local-1 is the older one.
        for (i in 1..2) dao.insertLog(
            TimeLogEntity("local-$i", "user-worker", "geo-office", "2026-03-0${i}T08:00:00.000Z", status = "active",
                isSynced = false, createdAt = i.toLong())
        )
        val api = ApiClient.getTimeLogService(app)
        var calls = 0
        // Delegates every call to the real service except checkIn, which counts its calls and
        // throws like a dropped connection.
        val dropping = object : TimeLogApiService by api {
            override suspend fun checkIn(request: CheckInRequest): Response<TimeLogResponse> {
                calls++
                throw IOException("connection reset")
            }
        }
        assertEquals(0, ShiftRepository(dao, dropping, currentUserId = "user-worker").syncPendingLogs())
        // One call only: the first exception ends the sync instead of moving on to local-2.
        assertEquals(1, calls)
        // Neither log is marked synced after the failure, so both stay queued for a later run.
        assertEquals(2, dao.getUnsyncedLogs().size)
    }
}

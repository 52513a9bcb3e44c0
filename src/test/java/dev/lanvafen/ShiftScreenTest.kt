/*
 * Drives the worker's shift screen against the backend. A test grants location permission, sets a
 * GPS fix and a Wi-Fi BSSID on the system shadows and signs in as worker. It then taps through
 * starting, ending, syncing and explaining shifts, checking what the backend recorded and which
 * services started. Stopping and restarting the backend models losing and regaining the server.
 * The last tests call the presence validator and the shift repository directly, and compose the
 * shift button alone to rank its labels.
 */
package dev.lanvafen

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import dev.lanvafen.data.api.ApiClient
import dev.lanvafen.data.local.AppDatabase
import dev.lanvafen.data.repository.ShiftRepository
import dev.lanvafen.location.LocalPresenceValidator
import dev.lanvafen.location.PresenceValidationResult
import dev.lanvafen.location.ShiftTrackingService
import dev.lanvafen.location.model.GeozoneTarget
import dev.lanvafen.ui.login.LoginActivity
import dev.lanvafen.ui.shift.ShiftTrackingActivity
import dev.lanvafen.ui.shift.ShiftTrackingButtonContent
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class ShiftScreenTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<LoginActivity>()

    // Seed sites "Офис" (geo-office, r 150 м, anchor a4:2b:b0:11:22:33) and "Склад", 7 km apart
    private val office = GeozoneTarget("geo-office", "Офис", 55.751244, 37.618423, 150f, listOf("a4:2b:b0:11:22:33"))
    /**
     * Far outside the office's 150 m radius, so a start from here needs the BSSID or another site.
     */
    private val store = Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.70311; longitude = 37.53087 }

    /**
     * Waits until at least one node shows the text; unlike onNodeWithText it tolerates several
     * matches.
     */
    private fun see(text: String) = compose.awaitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** The company's broadcast card loads on its own above the screen's buttons; taps wait until it stands. */
    private fun broadcastShown() = see("Общее собрание")

    /** Worker signs in with the location permission, the given fix and connected BSSID. */
    @Suppress("UNCHECKED_CAST")
    private fun openShift(at: Location, bssid: String? = null): ActivityScenario<ShiftTrackingActivity> {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // The BSSID goes on the connection info the WifiManager shadow returns; null leaves none
        // set.
        shadowOf(app.getSystemService(WifiManager::class.java))
            .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setBSSID(bssid) })
        // The fix is there before the screen's first fetch
        at.accuracy = 5f
        // A new Location has time 0; the fix is stamped with the current time and 5 m accuracy.
        at.time = System.currentTimeMillis()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(at)
        return (compose.signIn("worker", "worker123") as ActivityScenario<ShiftTrackingActivity>).also { broadcastShown() }
    }

    /**
     * Built anew on each call, because openShift overwrites the accuracy and time of the Location
     * it is given.
     */
    private fun atOffice() = Location(LocationManager.GPS_PROVIDER).apply { latitude = office.latitude; longitude = office.longitude }

    @Test
    fun insideRadiusStartsShiftAndEndingClosesIt() {
        openShift(atOffice())
        see("Начать смену"); click("Начать смену"); see("Завершить смену")
        val log = backend.timeLogs.single()
        assertEquals("geo-office", log.geozoneId)
        assertEquals(log.id, shadowOf(app).nextStartedService.getStringExtra(ShiftTrackingService.EXTRA_SHIFT_ID))
        click("Завершить смену"); see("Начать смену")
        assertEquals("COMPLETED", log.status)
        assertNotNull(log.endTime)
        assertNotNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun anchorBssidStartsShiftFarFromSite() {
        // The BSSID comes uppercase with dashes and still matches the lowercase colon-separated
        // anchor; store is outside the radius, so only that match allows the start.
        openShift(store, "A4-2B-B0-11-22-33")
        see("Подтверждено: устройство подключено к рабочей сети.")
        click("Начать смену"); see("Завершить смену")
        assertEquals("geo-office", backend.timeLogs.single().geozoneId)
        assertNotNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun companySitesNearestPickedChosenSiteOutsideShowsDistance() {
        // With no assigned sites the screen falls back to the company's sites and preselects
        // Склад, the one nearest store.
        backend.users.first { it.login == "worker" }.geozoneIds.clear() // none assigned: the company's sites
        openShift(store)
        see("Объект: Склад"); see("Начать смену")
        click("Объект: Склад"); click("Офис")
        // Built with the app's own haversine function and toInt, which truncates, so it matches
        // the metres the button shows.
        val d = LocalPresenceValidator.calculateHaversineDistance(store.latitude, store.longitude, office.latitude, office.longitude)
        see("Вне зоны объекта (${d.toInt()} м)")
        click("Вне зоны объекта (${d.toInt()} м)")
        compose.waitForIdle()
        // Tapping the outside-zone button writes no log and starts no tracking service.
        assertTrue(backend.timeLogs.isEmpty())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun offlineStartAndEndAreQueuedAndSent() {
        var screen = openShift(atOffice())
        see("Начать смену")
        // Stopping the backend makes the server unreachable, so the next start is queued locally.
        backend.stop()
        click("Начать смену"); see("Не синхронизировано: 1"); see("Завершить смену")
        // Server back (new port: an open screen's API service keeps its old address); the reopened screen keeps the
        // shift from the local DB and its sync button sends it
        ApiClient.updateBaseUrl(app, backend.start())
        screen.close()
        // The relaunched screen opens directly, not through login, and still shows the active
        // shift.
        screen = ActivityScenario.launch(ShiftTrackingActivity::class.java).also { screens += it }
        see("Завершить смену"); broadcastShown()
        click("Синхронизировать")
        // showedToast searches every toast shown so far, not only the latest.
        compose.awaitUntil { ShadowToast.showedToast("Синхронизировано записей: 1") }
        see("Не синхронизировано: 0")
        val log = backend.timeLogs.single()
        assertNull(log.endTime)
        // Offline end: queued, then sent by the immediate SyncWorker once the network is there
        backend.stop()
        click("Завершить смену"); see("Не синхронизировано: 1")
        ApiClient.updateBaseUrl(app, backend.start())
        // The offline end enqueued unique work under this name; with the WorkManager test driver
        // constraints are not met on their own, so each unfinished request is marked as meeting
        // all of them, which lets it run against the restarted server.
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("lanvafen_sync_immediate").get().filter { !it.state.isFinished }
            .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        see("Не синхронизировано: 0")
        // The log object fetched earlier now has an end time, so the server updated it in place.
        assertNotNull(log.endTime)
        screen.close()
    }

    @Test
    fun broadcastShowsAndIsDismissed() {
        compose.signIn("worker", "worker123")
        see("В пятницу в 9:00 общее собрание в офисе.")
        click("Скрыть")
        compose.onNodeWithText("Общее собрание").assertDoesNotExist()
    }

    @Test
    fun explanationWithFileReachesServerAndShortCommentIsRefused() {
        val screen = openShift(atOffice())
        // A shift is started first; the explanation sent later must carry its log id.
        see("Начать смену"); click("Начать смену"); see("Объяснительная")
        click("Объяснительная"); click("Опоздание")
        compose.onNodeWithText("Опишите ситуацию").performTextInput("ok")
        compose.onNodeWithText("Отправить").performClick()
        see("Текст комментария должен содержать минимум 5 символов")
        // The field is found by its current text ok and the input is appended, giving ok, пробки.
        compose.onNodeWithText("ok").performTextInput(", пробки")
        // The system picker answers with a document of the content resolver
        val uri = Uri.parse("content://docs/1")
        click("+")
        screen.onActivity {
            shadowOf(it.contentResolver).registerInputStream(uri, "scan".byteInputStream())
            // getColumnIndex gives 1 for SIZE and 0 for any other column, getString always returns
            // note.jpg and getLong always 4, so a name and size query sees note.jpg and 4 bytes,
            // shown as 4 Б.
            shadowOf(it.contentResolver).setCursor(uri, object : BaseCursor() {
                override fun moveToFirst() = true
                override fun getColumnIndex(name: String) = if (name == OpenableColumns.SIZE) 1 else 0
                override fun getString(i: Int) = "note.jpg"
                override fun isNull(i: Int) = false
                override fun getLong(i: Int) = 4L
                override fun close() {}
            })
            val pick = shadowOf(it).nextStartedActivityForResult
            // The picker request must be ACTION_GET_CONTENT; that same intent is then answered
            // with RESULT_OK and the document uri.
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            shadowOf(it).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        see("note.jpg"); see("4 Б")
        assertTrue(backend.explanations.isEmpty())
        compose.onNodeWithText("Отправить").performClick()
        compose.awaitUntil { backend.explanations.isNotEmpty() }
        with(backend.explanations.single()) {
            assertEquals(listOf("Опоздание", "ok, пробки", "note.jpg", 4L, backend.timeLogs.single().id),
                listOf(title, comment, fileName, fileSize, timeLogId))
        }
    }

    @Test
    fun themeIsSavedAndSignOutReturnsToLogin() {
        compose.signIn("worker", "worker123")
        broadcastShown(); see("Объект: Офис") // the chosen site, too, loads above the theme row
        click("Тёмная")
        assertEquals("DARK", app.prefsManager.getThemePreference())
        click("Выйти")
        assertEquals(LoginActivity::class.java.name, compose.nextStartedActivity().component?.className)
        assertFalse(app.prefsManager.isLoggedIn())
    }

    @Test
    fun presenceFusionRules() {
        val v = LocalPresenceValidator
        // Radius 0 and an unusable first anchor: the exact centre must still count, and the bad
        // anchor must be skipped.
        val zone = office.copy(radiusMeters = 0f, bssidAnchors = listOf("bad", "a4:2b:b0:11:22:33"))
        // One degree along a meridian: with an earth radius of about 6,371 km, the haversine gives
        // about 111,195 m.
        assertEquals(111_195.0, v.calculateHaversineDistance(0.0, 0.0, 1.0, 0.0), 1.0)
        assertTrue(v.validatePresence(zone, zone.latitude, zone.longitude, null, false).isWithinRadius) // inclusive
        // Far from the zone, the dashed uppercase BSSID normalises to the second anchor and
        // verifies presence by Wi-Fi alone.
        with(v.validatePresence(zone, 56.0, 37.0, "A4-2B-B0-11-22-33", false)) {
            assertTrue(isVerified && isBssidMatched && !isWithinRadius)
            assertEquals("a4:2b:b0:11:22:33", matchedBssid)
        }
        // Three dotted groups of four hex digits become six colon-separated lowercase pairs.
        assertEquals("aa:bb:cc:dd:ee:ff", v.normalizeBssid("AABB.CCDD.EEFF"))
        assertNull(v.matchesBssidAnchor("zz", listOf("yy"))) // two unusable values never match
        // The mock flag overrides everything: even at the centre with a matching BSSID, nothing
        // counts as verified.
        with(v.validatePresence(zone, zone.latitude, zone.longitude, "a4:2b:b0:11:22:33", true)) {
            assertFalse(isVerified || isWithinRadius || isBssidMatched)
            assertEquals("GPS_MOCK_PROVIDER_DETECTED", reason)
        }
        assertEquals("COORDINATES_MISSING_AND_BSSID_UNMATCHED", v.validatePresence(zone, null, 37.0, null, false).reason)
        assertTrue(v.validatePresence(zone, null, null, "a4:2b:b0:11:22:33", false).isVerified)
        assertEquals("OUTSIDE_GEOZONE_AND_BSSID_UNMATCHED", v.validatePresence(zone, 56.0, 37.0, "02:00:00:00:00:01", false).reason)
    }

    @Test
    fun shiftButtonTextPrecedence() {
        // far differs from none only in distance; 153.7 m later shows as 153 м, with the fraction
        // dropped rather than rounded.
        val none = PresenceValidationResult(false, Double.MAX_VALUE, false, false)
        val far = none.copy(distanceMeters = 153.7)
        val ok = PresenceValidationResult(true, 10.0, true, false)
        // Test sources are compiled without the Compose compiler: the button is composed through its compiled signatures
        val draw = ShiftTrackingButtonContent::class.java.getMethod("invoke", RowScope::class.java, Composer::class.java, Int::class.java)
        val row = Class.forName("androidx.compose.foundation.layout.RowScopeInstance").getField("INSTANCE").get(null)
        // setContent is called as a static function with the activity, a null parent
        // CompositionContext and the content.
        val setContent = Class.forName("androidx.activity.compose.ComponentActivityKt")
            .getMethod("setContent", ComponentActivity::class.java, CompositionContext::class.java, Function2::class.java)
        fun shows(text: String, active: Boolean = false, p: PresenceValidationResult = none, gpsOff: Boolean = false,
                  timeout: Boolean = false, site: GeozoneTarget? = office, loading: Boolean = false, locating: Boolean = false) {
            // The fourth argument is true whenever a shift is active or presence is verified.
            val button = ShiftTrackingButtonContent(active, p, gpsOff, active || p.isVerified, mutableStateOf(false),
                mutableStateOf(timeout), mutableStateOf(site), mutableStateOf(loading), mutableStateOf(locating))
            // Each call replaces the activity's content with one button, so each check sees only
            // that state.
            compose.runOnUiThread { setContent.invoke(null, compose.activity, null, { c: Composer, _: Int -> draw.invoke(button, row, c, 0) }) }
            compose.onNodeWithText(text).assertExists()
        }
        // The calls below rank the labels: spoofing wins even over an active shift.
        shows("Подмена GPS запрещена", active = true, p = none.copy(isSpoofed = true))
        shows("Завершить смену", active = true, gpsOff = true, site = null)
        // GPS off wins over a verified fix when no shift runs.
        shows("Геолокация (GPS) выключена", p = ok, gpsOff = true)
        shows("Загрузка объектов...", p = ok, site = null, loading = true)
        shows("Объект не назначен", site = null)
        shows("Начать смену", p = ok, timeout = true)
        shows("Повторить поиск GPS", p = far, timeout = true, locating = true)
        // Without a timeout, a known distance wins over the search label while locating.
        shows("Вне зоны объекта (153 м)", p = far, locating = true)
        shows("Поиск координат...", locating = true)
        // With an unbounded distance and nothing else set, the outside label carries no metres.
        shows("Вне зоны объекта")
    }

    @Test
    fun repositoryQueuesOnlyWhenServerIsUnreachable() {
        val dao = AppDatabase.getInstance(app).timeLogDao()
        var queued = 0
        // Each queued offline action bumps queued, showing exactly when the repository falls back
        // to the local queue.
        val repo = ShiftRepository(dao, ApiClient.getTimeLogService(app), currentUserId = "w", onOfflineActionQueued = { queued++ })
        // Retrofit answers on the main thread, so the calls run elsewhere while the main looper turns
        val run = Executors.newSingleThreadExecutor().submit {
            runBlocking {
                val outside = repo.checkIn(office, 56.0, 37.0, bssid = null)
                // The point 56, 37 lies outside the office radius, so checkIn fails with
                // SecurityException.
                assertTrue(outside.exceptionOrNull() is SecurityException)
                val refused = repo.checkIn(office, office.latitude, office.longitude, bssid = null) // no session: 401
                assertTrue(refused.isFailure)
                // Neither the local refusal nor the server's 401 queues anything or stores an
                // unsynced log.
                assertEquals(0, queued + dao.getUnsyncedLogs().size)
                backend.stop()
                // With the server unreachable the same call succeeds with an unsynced log, counted
                // once and kept as the active shift.
                val offline = repo.checkIn(office, office.latitude, office.longitude, bssid = null).getOrThrow()
                assertFalse(offline.isSynced)
                assertEquals(1, queued)
                assertEquals(offline.id, dao.getActiveShift()?.id)
            }
        }
        // awaitUntil polls on the main thread, letting the main looper deliver Retrofit's answers
        // while the executor thread waits.
        compose.awaitUntil { run.isDone }
        // get() rethrows any assertion that failed on the executor thread.
        run.get()
    }
}

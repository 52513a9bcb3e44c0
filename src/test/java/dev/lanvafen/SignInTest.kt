/*
 * Checks how the login screen gets a session and where it sends the user. The tests cover each
 * role's landing screen and stored permissions, server refusals shown by status code, and empty
 * fields refused before any request. They also cover a saved session routing at once, a frozen
 * company sent to a block screen, the legal dialog, and a changed server address. One test counts
 * requests with a local HttpServer, and another signs in against a second backend.
 */
package dev.lanvafen

import android.content.Intent
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import dev.lanvafen.data.api.ApiClient
import dev.lanvafen.stubs.StubBackend
import dev.lanvafen.stubs.StubUser
import dev.lanvafen.ui.block.BlockActivity
import dev.lanvafen.ui.login.LoginActivity
import dev.lanvafen.ui.management.ManagementActivity
import dev.lanvafen.ui.shift.ShiftTrackingActivity
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<LoginActivity>()

    /**
     * Both fields are cleared first so repeated calls in one test do not append to earlier input;
     * an empty value leaves its field blank.
     */
    private fun submit(login: String, password: String) {
        compose.onNodeWithText("Логин").performTextClearance()
        compose.onNodeWithText("Пароль").performTextClearance()
        if (login.isNotEmpty()) compose.onNodeWithText("Логин").performTextInput(login)
        if (password.isNotEmpty()) compose.onNodeWithText("Пароль").performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
    }

    /**
     * Checks once without waiting; awaitText below polls until the text appears.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun awaitText(text: String) = compose.awaitUntil { shows(text) }

    @Test
    fun managerSignsInAndLandsOnManagementWithPermissions() {
        submit("manager", "manager123")
        assertEquals(ManagementActivity::class.java.name, compose.nextStartedActivity().component?.className)
        val p = app.prefsManager
        assertEquals(listOf("MANAGER", "user-manager", "company-1"), listOf(p.getRole(), p.getUserId(), p.getCompanyId()))
        // The permission flags saved at sign-in, in this order, with only the worker-deactivation
        // right missing.
        assertEquals(listOf(true, true, false, true),
            listOf(p.canManageGeozones(), p.canCreateWorkers(), p.canDeactivateWorkers(), p.canViewReports()))
    }

    @Test
    fun serverErrorsShowTheirTextByCode() {
        submit("worker", "wrong")
        awaitText("Неверный логин или пароль.")
        // worker2 has a valid password but a deactivated account, so a different message shows.
        submit("worker2", "worker123")
        awaitText("Учетная запись деактивирована администратором.")
        assertFalse(app.prefsManager.isLoggedIn())
        // Neither refusal stores a session or starts any activity.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun emptyFieldIsRefusedWithoutRequest() {
        val hits = AtomicInteger()
        // Port 0 lets the system pick a free port; every request is counted and answered 500 with
        // no body.
        val spy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { hits.incrementAndGet(); it.sendResponseHeaders(500, -1); it.close() }
            start()
        }
        try {
            ApiClient.updateBaseUrl(app, "http://127.0.0.1:${spy.address.port}/api/")
            submit("worker", "")
            submit("", "worker123")
            compose.waitForIdle()
            assertTrue(shows("Введите логин и пароль"))
            // No hits proves the empty-field check stops both submissions before any request.
            assertEquals(0, hits.get())
            // The same screen does reach this server once both fields are filled
            submit("worker", "worker123")
            awaitText("Ошибка авторизации (код 500).")
            // One filled submission makes exactly one request, and the 500 shows in the message by
            // its code.
            assertEquals(1, hits.get())
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            spy.stop(0)
        }
    }

    @Test
    fun newStartWithSavedSessionRoutesAtOnce() {
        for ((role, target) in listOf("ADMIN" to ManagementActivity::class.java, "WORKER" to ShiftTrackingActivity::class.java)) {
            // A saved session for each role; LoginActivity is only created, never shown.
            app.prefsManager.saveAuthData("token-$role", "user-x", "x", role, "company-1")
            val login = Robolectric.buildActivity(LoginActivity::class.java).create().get()
            // With a session the screen finishes during onCreate and sets no content, leaving the
            // content view empty.
            assertTrue(login.isFinishing)
            assertEquals(0, login.findViewById<ViewGroup>(android.R.id.content)?.childCount)
            assertEquals(target.name, shadowOf(app).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun frozenCompanyOpensBlockScreenOnNextCall() {
        backend.freezeCompany("company-1")
        submit("worker", "worker123")
        val block = compose.nextStartedActivity()
        assertEquals(BlockActivity::class.java.name, block.component?.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking with both flags checks that each is set, whatever other flags the intent
        // carries.
        assertEquals(flags, block.flags and flags)
        awaitText("Срок действия лицензии истек (HTTP 402).")
        // The 402 answer also clears the session.
        assertFalse(app.prefsManager.isLoggedIn())
        val scenario = ActivityScenario.launch<BlockActivity>(block).also { screens += it }
        assertTrue(shows("Доступ компании заблокирован"))
        scenario.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            // Pressing back on the block screen does not finish it, so the user cannot leave it
            // that way.
            assertFalse(it.isFinishing)
        }
    }

    @Test
    fun legalDialogOpensSwitchesTabsAndCloses() {
        val privacy = "Политика конфиденциальности и обработки данных (152-ФЗ РФ)"
        compose.onNodeWithText("Политика конфиденциальности и условия использования").performClick()
        assertTrue(shows(privacy))
        compose.onNodeWithText("Условия").performClick()
        assertTrue(shows("Пользовательское соглашение LanvaFen"))
        // Switching tabs replaces the text rather than adding to it.
        assertFalse(shows(privacy))
        compose.onNodeWithText("Геолокация").performClick()
        assertTrue(shows("Раскрытие использования фоновой геопозиции (Google Play Policy)"))
        compose.onNodeWithText("Закрыть").performClick()
        assertFalse(shows("Раскрытие использования фоновой геопозиции (Google Play Policy)"))
        assertTrue(shows("Войти"))
    }

    @Test
    fun signInFollowsChangedServerSetting() {
        val second = StubBackend()
        second.users += StubUser(id = "user-second", companyId = "company-1", login = "second", password = "second123")
        val url = second.start()
        try {
            // updateBaseUrl returns the normalised address, here with the trailing slash restored,
            // and stores it in preferences.
            assertEquals(url, ApiClient.updateBaseUrl(app, url.removeSuffix("/")))
            assertEquals(url, app.prefsManager.getServerBaseUrl())
            submit("second", "second123")
            assertEquals(ShiftTrackingActivity::class.java.name, compose.nextStartedActivity().component?.className)
            // The user id comes from the second server, so sign-in used the new address.
            assertEquals("user-second", app.prefsManager.getUserId())
        } finally {
            second.stop()
        }
    }

    @Test
    fun baseUrlIsNormalised() {
        // Without a scheme, https is added and a trailing slash appended.
        assertEquals("https://panel.example/api/", ApiClient.formatBaseUrl("panel.example/api"))
        assertEquals("http://10.0.2.2:8080/api/", ApiClient.formatBaseUrl("http://10.0.2.2:8080/api/"))
        // Whitespace is trimmed and an uppercase scheme is kept as given, not prefixed again.
        assertEquals("HTTPS://panel.example/api/", ApiClient.formatBaseUrl("  HTTPS://panel.example/api  "))
    }
}

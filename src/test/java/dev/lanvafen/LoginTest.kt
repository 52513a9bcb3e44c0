/*
 * Drives the login screen as a worker would, then checks where the app goes and what it keeps: the
 * next started activity must be the shift screen, and the preferences must hold the worker role
 * and the id the backend lists for login worker.
 */
package dev.lanvafen

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import dev.lanvafen.ui.login.LoginActivity
import dev.lanvafen.ui.shift.ShiftTrackingActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<LoginActivity>()

    @Test
    fun workerSignsInAndLandsOnShiftScreen() {
        compose.onNodeWithText("Логин").performTextInput("worker")
        compose.onNodeWithText("Пароль").performTextInput("worker123")
        compose.onNodeWithText("Войти").performClick()
        // The component is read null-safely, so a missing launch fails the comparison instead of
        // throwing.
        assertEquals(ShiftTrackingActivity::class.java.name, compose.nextStartedActivity().component?.className)
        val prefs = app.prefsManager
        assertEquals("WORKER", prefs.getRole())
        assertEquals(backend.users.first { it.login == "worker" }.id, prefs.getUserId())
    }
}

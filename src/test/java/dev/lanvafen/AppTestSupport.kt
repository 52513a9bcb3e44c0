package dev.lanvafen

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.lanvafen.data.api.ApiClient
import dev.lanvafen.stubs.StubBackend
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** The stand-in backend, started and set as the app's server before each test (and before the compose rule's activity). */
abstract class AppTest {
    val backend = StubBackend()
    val app: LanvaFenApp get() = ApplicationProvider.getApplicationContext()

    @get:Rule(order = 0)
    val backendRule = object : ExternalResource() {
        override fun before() { ApiClient.updateBaseUrl(app, backend.start()) }
        override fun after() = backend.stop()
    }

    /** The intent of the next activity the app starts, waited for while the UI runs. */
    fun ComposeTestRule.nextStartedActivity(): Intent {
        var next: Intent? = null
        awaitUntil { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    /** Waits for work on other threads (server calls), running the main looper's posted work meanwhile. */
    fun ComposeTestRule.awaitUntil(condition: () -> Boolean) = waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Signs in on the login screen as a user does and opens the screen the app routes to. */
    fun ComposeTestRule.signIn(login: String, password: String): ActivityScenario<*> {
        onNodeWithText("Логин").performTextInput(login)
        onNodeWithText("Пароль").performTextInput(password)
        onNodeWithText("Войти").performClick()
        return ActivityScenario.launch<android.app.Activity>(nextStartedActivity())
    }
}

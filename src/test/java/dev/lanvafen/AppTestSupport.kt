package dev.lanvafen

import android.content.Intent
import android.os.Looper
import android.widget.Toast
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

/** The stand-in backend, started and set as the app's server before each test (and before the compose rule's activity). */
abstract class AppTest {
    val backend = StubBackend()
    val app: LanvaFenApp get() = ApplicationProvider.getApplicationContext()
    /** Screens a test opened: destroyed after it, or their compose roots outlive the test and keep the next one busy. */
    val screens = mutableListOf<ActivityScenario<*>>()

    @get:Rule(order = 0)
    val backendRule = object : ExternalResource() {
        override fun before() { ApiClient.updateBaseUrl(app, backend.start()) }
        override fun after() {
            screens.forEach { it.close() }
            backend.stop()
        }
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
        return ActivityScenario.launch<android.app.Activity>(nextStartedActivity()).also { screens += it }
    }
}

/**
 * The compose rule resumes the screen's coroutines on the thread that ended the awaited call (OkHttp's, Room's), where
 * the app resumes them on the main thread: a Toast made there takes the main Looper instead of failing for want of one.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    @Implementation
    protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
}

package dev.lanvafen

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import dev.lanvafen.data.api.models.ManagerPermissionsDto
import dev.lanvafen.stubs.StubTimeLog
import dev.lanvafen.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The manager screen, signed in on the login screen against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class ManagementTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<LoginActivity>()

    private fun open(login: String, password: String, tab: String) {
        compose.signIn(login, password)
        compose.onNodeWithText(tab).performClick()
    }

    private fun count(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().size
    private fun see(text: String, row: String? = null) = compose.awaitUntil { count(node(text, row)) > 0 }
    private fun gone(text: String) = compose.awaitUntil { count(hasText(text)) == 0 }
    private fun node(text: String, row: String?) = if (row == null) hasText(text) else hasText(text) and hasAnySibling(hasText(row))

    /** Clicks a button of the tab's content (of the row showing [row]) once it shows, scrolled into view. */
    private fun tap(text: String, row: String? = null) {
        see(text, row)
        compose.onNode(node(text, row)).performScrollTo().performClick()
    }

    private fun type(label: String, value: String) =
        compose.onNode(hasText(label) and hasAnyAncestor(isDialog())).performTextInput(value)

    private fun log(id: String, start: String, end: String?, hours: Double?) = StubTimeLog(id, "user-worker", "geo-office",
        start, null, null, null, null, null, end, hours, if (end == null) "ACTIVE" else "COMPLETED")

    // The SHIFTS tab shows the hours the server summed, per worker and per session; "Обновить" reloads.
    @Test
    fun reportShowsServerSummedHours() {
        open("manager", "manager123", "Смены")
        see("Нет данных")
        backend.timeLogs += log("log-1", "2026-03-02T08:00:00.000Z", "2026-03-02T16:30:00.000Z", 8.5)
        backend.timeLogs += log("log-2", "2026-03-03T08:00:00.000Z", "2026-03-03T09:15:00.000Z", 1.25)
        backend.timeLogs += log("log-3", "2026-03-04T08:00:00.000Z", null, null)
        tap("Обновить")
        see("9.75 ч · смен: 3")
        see("8.50 ч")
        see("1.25 ч")
        see("в процессе")
        see("2026-03-02 08:00 – 2026-03-02 16:30")
        see("Смены (3)")
    }

    // A site added in the dialog (blank radius -> 100 m) reaches the server and the list; deleting removes it.
    @Test
    fun managerAddsAndDeletesSite() {
        open("manager", "manager123", "Геозоны")
        see("Офис")
        tap("Добавить")
        type("Название", "Новый склад")
        type("Широта", "55.7")
        type("Долгота", "37.6")
        compose.onNodeWithText("Создать").performClick()
        see("55.700000, 37.600000 · радиус 100 м")
        assertEquals("Объект успешно создан", ShadowToast.getTextOfLatestToast())
        val zone = backend.geozones.single { it.name == "Новый склад" }
        assertEquals(listOf(55.7, 37.6, 100.0), listOf(zone.latitude, zone.longitude, zone.radiusMeters.toDouble()))
        see("Объекты (3)")
        tap("Удалить", "Новый склад")
        gone("Новый склад")
        assertFalse(backend.geozones.any { it.name == "Новый склад" })
        assertEquals(2, backend.geozones.size)
    }

    // A worker created, deactivated, activated and deleted from the EMPLOYEES tab changes at the server.
    @Test
    fun adminWalksWorkerThroughItsLife() {
        open("admin", "admin123", "Сотрудники")
        see("Иван Кузнецов")
        // One's own account has no actions
        assertEquals(0, count(hasAnySibling(hasText("Анна Смирнова")) and (hasText("Удалить") or hasText("Деактивировать"))))
        tap("Добавить")
        type("Логин", "petr")
        type("Пароль", "petr123")
        type("Имя", "Пётр")
        type("Фамилия", "Иванов")
        compose.onNodeWithText("Создать").performClick()
        compose.awaitUntil { backend.users.any { it.login == "petr" } }
        val petr = backend.users.single { it.login == "petr" }
        assertEquals(listOf("petr123", "WORKER", "Иванов"), listOf(petr.password, petr.role, petr.lastName))
        assertTrue(petr.isActive)
        tap("Деактивировать", "Пётр Иванов")
        compose.awaitUntil { !petr.isActive }
        tap("Активировать", "Пётр Иванов")
        compose.awaitUntil { petr.isActive }
        see("Деактивировать", "Пётр Иванов")
        tap("Удалить", "Пётр Иванов")
        compose.awaitUntil { backend.users.none { it.login == "petr" } }
        gone("Пётр Иванов")
        see("Сотрудники (4)")
    }

    // The profile shows the company's name, plan, status badge, expiry and counts as the server has them.
    @Test
    fun profileShowsCompanyPlanAndCounts() {
        open("admin", "admin123", "Профиль")
        see("ООО «Северный двор»")
        see("Тариф: PRO")
        see("Активна")
        see("Бессрочно")
        see("1 / 10") // active workers: worker2 is deactivated
        see("2 / 5")
        see("Вы вошли как admin (ADMIN)")
    }

    // On this screen too, the theme switch keeps the preference; sign out clears the session and opens the login screen.
    @Test
    fun themeSwitchAndSignOut() {
        open("manager", "manager123", "Профиль")
        see("Вы вошли как manager (MANAGER)") // the profile card loads above the theme row and moves it
        tap("Тёмная")
        assertEquals("DARK", app.prefsManager.getThemePreference())
        tap("Светлая")
        assertEquals("LIGHT", app.prefsManager.getThemePreference())
        tap("Выйти из аккаунта")
        assertEquals(LoginActivity::class.java.name, compose.nextStartedActivity().component?.className)
        assertFalse(app.prefsManager.isLoggedIn())
        assertEquals(null, app.prefsManager.getRole())
    }

    // Rights: each flag hides its own actions; a manager may never toggle or delete workers without canDeactivateWorkers.
    @Test
    fun managerWithoutRightsGetsNoActions() {
        backend.users.replaceAll {
            if (it.login == "manager") it.copy(permissions = ManagerPermissionsDto(false, true, false, false)) else it
        }
        open("manager", "manager123", "Смены")
        see("Нет доступа к табелю смен")
        compose.onNodeWithText("Геозоны").performClick()
        see("Склад")
        assertEquals(0, count(hasText("Добавить") or hasText("Удалить")))
        compose.onNodeWithText("Сотрудники").performClick()
        see("Мария Волкова")
        see("Добавить")
        assertEquals(0, count(hasText("Удалить") or hasText("Деактивировать") or hasText("Активировать")))
    }

    // Sites: a site without coordinates is refused in the dialog; a delete the server refuses shows its message and
    // leaves the list as it was.
    @Test
    fun siteRefusalsLeaveEverythingAsItWas() {
        backend.timeLogs += log("log-1", "2026-03-02T08:00:00.000Z", null, null)
        open("admin", "admin123", "Геозоны")
        tap("Добавить")
        type("Название", "Без координат")
        type("Широта", "55.7")
        compose.onNodeWithText("Создать").performClick()
        see("Заполните название и координаты")
        assertEquals(2, backend.geozones.size)
        compose.onNodeWithText("Отмена").performClick()
        tap("Удалить", "Офис")
        see("На геозоне идет активная смена")
        assertTrue(backend.geozones.any { it.id == "geo-office" })
        see("Офис")
        see("Объекты (2)")
    }

    // Staff: blank fields are refused in the dialog; the server's refusal (duplicate login) shows there and the list
    // stays; a failed load shows the server's message on the screen.
    @Test
    fun staffErrorsShowOnScreen() {
        open("manager", "manager123", "Сотрудники")
        see("Сотрудники (4)")
        tap("Добавить")
        compose.onNodeWithText("Создать").performClick()
        see("Заполните логин и пароль")
        type("Логин", "worker")
        type("Пароль", "secret1")
        compose.onNodeWithText("Создать").performClick()
        see("Логин уже занят")
        assertEquals(4, backend.users.size)
        compose.onNodeWithText("Отмена").performClick()
        see("Сотрудники (4)")
        backend.users.single { it.login == "manager" }.isActive = false
        compose.onNodeWithText("Профиль").performClick()
        see("Учетная запись деактивирована администратором")
    }
}

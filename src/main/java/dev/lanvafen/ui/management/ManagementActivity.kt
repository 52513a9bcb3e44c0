/*
 * Gates the management screen by session and role, then builds a Compose screen whose state lives
 * in ManagementContent. A single effect, keyed on the selected tab and an integer counter, fetches
 * that tab's data through ManagementApiService and stores it in remembered state. Every successful
 * action only increments the counter, so refreshes go through the same fetch path. Fetch failures
 * land in one shared error state under the tab row, while the create-user dialog keeps its own
 * error. The theme choice is written to preferences and to a MutableState owned by the activity's
 * setContent, which recomputes the dark flag for the whole tree.
 */
package dev.lanvafen.ui.management

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lanvafen.data.api.ApiClient
import dev.lanvafen.data.api.ManagementApiService
import dev.lanvafen.data.api.models.CompanyInfoDto
import dev.lanvafen.data.api.models.CreateUserRequest
import dev.lanvafen.data.api.models.GeozoneDto
import dev.lanvafen.data.api.models.TimeLogsReportData
import dev.lanvafen.data.api.models.UserListItemDto
import dev.lanvafen.data.local.EncryptedPreferencesManager
import dev.lanvafen.ui.login.LoginActivity
import dev.lanvafen.ui.shift.ShiftTrackingActivity
import dev.lanvafen.ui.theme.BlueAccent
import dev.lanvafen.ui.theme.DestructiveRed
import dev.lanvafen.ui.theme.LanvaFenTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class ManagementActivity : ComponentActivity() {

    /**
     * Assigned at the very start of onCreate because both access checks need it, and
     * ManagementContent later reads it through the activity reference.
     */
    lateinit var prefsManager: EncryptedPreferencesManager
    /**
     * Assigned only after both access checks pass. On a redirect it stays unassigned, which does
     * not matter because setContent is never reached on those paths.
     */
    lateinit var apiService: ManagementApiService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefsManager = EncryptedPreferencesManager.getInstance(this)

        // Without a session the activity opens login and finishes. The return stops the rest of
        // onCreate, so no API service is built and no content is set.
        if (!prefsManager.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        val role = prefsManager.getRole()
        // Only the exact strings ADMIN and MANAGER reach management. Any other value returned for
        // the role sends the user to the worker shift screen instead.
        if (role != "ADMIN" && role != "MANAGER") {
            startActivity(Intent(this, ShiftTrackingActivity::class.java))
            finish()
            return
        }

        apiService = ApiClient.getManagementService(this)

        setContent {
            val systemDark = isSystemInDarkTheme()
            // Remembered so the theme buttons in ManagementContent can change it and recompose
            // this block. It is seeded once from the stored preference.
            val themePref = remember { mutableStateOf(prefsManager.getThemePreference()) }
            // DARK and LIGHT force the theme, and any other stored value, such as SYSTEM, follows
            // the device setting. For example, LIGHT gives false even on a dark device.
            val isDark = when (themePref.value) { "DARK" -> true; "LIGHT" -> false; else -> systemDark }
            LanvaFenTheme(darkTheme = isDark) {
                ManagementContent(
                    activity = this,
                    isDark = isDark,
                    themePref = themePref
                )
            }
        }
    }
}

/**
 * Экран управления: вкладки табеля, объектов, сотрудников и профиля. Данные вкладки грузятся
 * при её открытии и после каждого успешного действия (reload).
 */
@Composable
fun ManagementContent(activity: ManagementActivity, isDark: Boolean, themePref: MutableState<String>) {
    // Both come from the activity, so this composable must only be used after onCreate has passed
    // its checks.
    val prefs = activity.prefsManager
    val api = activity.apiService
    val scope = rememberCoroutineScope()
    // Only ADMIN counts here. A MANAGER reaches this screen but gets false, and that value is
    // passed on to the geozone and company sections.
    val isAdmin = prefs.getRole() == "ADMIN"
    // Цвета частей экрана (Long-значения Color): основной текст, вторичный текст, рамка, фон карточки
    val textPrimary = (if (isDark) Color(0xFFF1F5F9) else Color(0xFF0F172A)).value.toLong()
    val textSecondary = (if (isDark) Color(0xFF94A3B8) else Color(0xFF64748B)).value.toLong()
    val borderColor = (if (isDark) Color(0xFF334155) else Color(0xFFE2E8F0)).value.toLong()
    val cardColor = (if (isDark) Color(0xFF1E293B) else Color.White).value.toLong()

    // The initial tab is SHIFTS, so the report endpoint is the first one called when the screen
    // opens.
    var tab by remember { mutableStateOf(ManagementTab.SHIFTS) }
    // Bumping this counter is the only refresh mechanism. Each increment re-keys the fetch effect
    // below, which reloads whichever tab is selected.
    var reloadKey by remember { mutableIntStateOf(0) }
    val reload: () -> Unit = { reloadKey++ }
    // Kept as a plain MutableState rather than a delegate so it can be handed to serverAction
    // together with scope and reload.
    val error = remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Each tab keeps its own last result. A failed refetch leaves the previous data on screen next
    // to the error.
    var report by remember { mutableStateOf<TimeLogsReportData?>(null) }
    var geozones by remember { mutableStateOf<List<GeozoneDto>>(emptyList()) }
    var users by remember { mutableStateOf<List<UserListItemDto>>(emptyList()) }
    var company by remember { mutableStateOf<CompanyInfoDto?>(null) }
    var showCreateUser by remember { mutableStateOf(false) }

    // Restarts whenever the tab or reloadKey changes, and Compose cancels the previous run, so
    // switching tabs mid-request abandons the old fetch. Only the selected tab's endpoint is
    // called: opening EMPLOYEES calls getUsers and leaves report untouched.
    LaunchedEffect(tab, reloadKey) {
        // Cleared first so an error from another tab or an earlier attempt does not linger over
        // fresh data.
        error.value = null
        loading = true
        try {
            when (tab) {
                // Without report permission nothing is requested and no error is set, so the
                // section receives empty lists.
                ManagementTab.SHIFTS -> if (prefs.canViewReports()) {
                    val r = api.getTimeLogsReport()
                    // Success needs both HTTP success and the body's success flag. Otherwise the
                    // server message, if any, and the response go to errorText.
                    if (r.isSuccessful && r.body()?.success == true) report = r.body()?.data
                    else error.value = errorText(r.body()?.error?.message, r)
                }
                ManagementTab.GEOZONES -> {
                    val r = api.getGeozones()
                    // A null data list becomes an empty list instead of keeping the old one.
                    if (r.isSuccessful && r.body()?.success == true) geozones = r.body()?.data.orEmpty()
                    else error.value = errorText(r.body()?.error?.message, r)
                }
                ManagementTab.EMPLOYEES -> {
                    val r = api.getUsers()
                    if (r.isSuccessful && r.body()?.success == true) users = r.body()?.data.orEmpty()
                    else error.value = errorText(r.body()?.error?.message, r)
                }
                ManagementTab.PROFILE -> {
                    val r = api.getCompanyInfo()
                    if (r.isSuccessful && r.body()?.success == true) company = r.body()?.data
                    else error.value = errorText(r.body()?.error?.message, r)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that a cancellation caused by a tab switch or reload is not shown as a
            // network error. The generic catch below would otherwise swallow it.
            throw e
        } catch (e: Exception) {
            // Any other exception, such as a connection failure, becomes a network error text
            // built from the exception's localized message.
            error.value = "Ошибка сети: ${e.localizedMessage}"
        } finally {
            // Runs on every path, including cancellation, so the progress bar never stays on after
            // a run ends.
            loading = false
        }
    }

    Column(Modifier.fillMaxSize().background(if (isDark) Color(0xFF0F172A) else Color(0xFFF1F5F9))) {
        // Uses the ordinal as the index, so the tabs must be emitted in ManagementTab.entries
        // order, as the loop below does.
        TabRow(selectedTabIndex = tab.ordinal) {
            ManagementTab.entries.forEach { t ->
                Tab(selected = tab == t, onClick = { tab = t }, text = { Text(t.title, fontSize = 13.sp) })
            }
        }
        // Driven by the shared loading flag; the shifts section also receives it.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = DestructiveRed, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keyed by tab, so remembered state inside a section is discarded when the user
            // switches tabs.
            key(tab) {
                when (tab) {
                    // A null report means it is not loaded yet or not permitted, and both cases
                    // render as empty summary and session lists.
                    ManagementTab.SHIFTS -> ShiftReportLambda(
                        report?.summary.orEmpty(), report?.sessions.orEmpty(), prefs.canViewReports(), loading,
                        textPrimary, textSecondary, borderColor, cardColor, reload, 0
                    )(currentComposer, 0)
                    // Geozone editing is gated by canManageGeozones, while the admin flag is
                    // passed separately. The section also gets prefs, api and reload for its own
                    // calls.
                    ManagementTab.GEOZONES -> GeozoneListSectionLambda(
                        geozones, prefs.canManageGeozones(), prefs, api, isAdmin, textPrimary, textSecondary, borderColor, cardColor, reload, 0
                    )(currentComposer, 0)
                    ManagementTab.EMPLOYEES -> {
                        // Удаление разрешено тем же правом, что и деактивация; свою учётную запись не трогаем
                        val canManage = prefs.canDeactivateWorkers()
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Сотрудники (${users.size})", color = colorOf(textPrimary), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            // The add button appears only with create permission. The dialog below
                            // checks the same permission again before it shows.
                            if (prefs.canCreateWorkers()) Button(
                                onClick = { showCreateUser = true },
                                colors = ButtonDefaults.buttonColors(containerColor = BlueAccent, contentColor = Color.White)
                            ) { Text("Добавить") }
                        }
                        users.forEachIndexed { i, u ->
                            val own = u.id == prefs.getUserId()
                            // A user's own row, and every row when the user lacks the permission,
                            // gets noAction for both toggle and delete. The call chosen depends on
                            // isActive at composition time: active users are deactivated, inactive
                            // ones activated.
                            val toggle = if (canManage && !own) serverAction(scope, error, reload) {
                                if (u.isActive) api.deactivateUser(u.id) else api.activateUser(u.id)
                            } else noAction
                            val delete = if (canManage && !own) serverAction(scope, error, reload) { api.deleteUser(u.id) } else noAction
                            // Keyed by user id, so row state follows the user rather than the
                            // position when the list changes after a reload.
                            key(u.id) {
                                UserItemRowLambda(
                                    u, if (u.isActive) "Деактивировать" else "Активировать",
                                    textPrimary, textSecondary, borderColor, cardColor, toggle, delete, i
                                )(currentComposer, 0)
                            }
                        }
                    }
                    ManagementTab.PROFILE -> {
                        // No company block is drawn until getCompanyInfo has succeeded at least
                        // once.
                        company?.let { CompanyInfoLambda(it, isAdmin, prefs, isAdmin, textPrimary, textSecondary, borderColor, cardColor, reload, 0)(currentComposer, 0) }
                        Text("Тема оформления", color = colorOf(textPrimary), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each click writes the mode to preferences for later launches and to
                            // themePref. That makes the activity's setContent recompute isDark
                            // immediately.
                            listOf("SYSTEM" to "Системная", "DARK" to "Тёмная", "LIGHT" to "Светлая").forEach { (mode, label) ->
                                val selected = themePref.value == mode
                                Button(
                                    onClick = { prefs.setThemePreference(mode); themePref.value = mode },
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = if (selected) BlueAccent else colorOf(borderColor),
                                        contentColor = if (selected) Color.White else colorOf(textPrimary)
                                    )
                                ) { Text(label, fontSize = 12.sp) }
                            }
                        }
                        // Clears stored preferences, then opens login and finishes, so going back
                        // does not return to this screen.
                        Button(
                            onClick = {
                                prefs.clear()
                                activity.startActivity(Intent(activity, LoginActivity::class.java))
                                activity.finish()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = DestructiveRed, contentColor = Color.White)
                        ) { Text("Выйти из аккаунта") }
                    }
                }
            }
        }
    }

    // The field states are remembered inside this if. They leave composition when the dialog
    // closes, so a reopened dialog starts empty.
    if (showCreateUser && prefs.canCreateWorkers()) {
        val login = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val firstName = remember { mutableStateOf("") }
        val lastName = remember { mutableStateOf("") }
        val dialogError = remember { mutableStateOf<String?>(null) }
        var submitting by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!submitting) showCreateUser = false },
            title = { Text("Новый сотрудник") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    InputField(login, "Логин")
                    InputField(password, "Пароль", KeyboardType.Password)
                    InputField(firstName, "Имя")
                    InputField(lastName, "Фамилия")
                    dialogError.value?.let { Text(it, color = DestructiveRed, fontSize = 13.sp) }
                }
            },
            confirmButton = {
                Button(enabled = !submitting, onClick = onClick@{
                    // Only login and password are required. Empty or whitespace-only values stop
                    // here, and no request is sent.
                    if (login.value.isBlank() || password.value.isBlank()) {
                        dialogError.value = "Заполните логин и пароль"
                        return@onClick
                    }
                    // Disables the confirm button for the length of the request; the finally block
                    // resets it.
                    submitting = true
                    scope.launch {
                        try {
                            // Login and names are trimmed, but the password is sent exactly as
                            // typed. Blank names become null, so a first name of only spaces is
                            // sent as null.
                            val r = api.createUser(CreateUserRequest(
                                login.value.trim(), password.value,
                                firstName.value.trim().ifBlank { null }, lastName.value.trim().ifBlank { null }
                            ))
                            // On success the dialog closes and reload re-runs the fetch for the
                            // current tab. That refreshes the user list when the dialog was opened
                            // from EMPLOYEES.
                            if (r.isSuccessful && r.body()?.success == true) {
                                showCreateUser = false
                                reload()
                            } else dialogError.value = errorText(r.body()?.error?.message, r)
                        } catch (e: Exception) {
                            dialogError.value = "Ошибка сети: ${e.localizedMessage}"
                        } finally {
                            submitting = false
                        }
                    }
                }) { Text("Создать") }
            },
            dismissButton = { TextButton(onClick = { showCreateUser = false }) { Text("Отмена") } }
        )
    }
}

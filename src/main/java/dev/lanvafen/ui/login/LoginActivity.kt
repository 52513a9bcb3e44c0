/*
 * Sign-in screen that either jumps straight to a role-based home screen when a session is already
 * stored, or shows the Compose login form and sends the credentials to the auth API. The form's
 * submit callback runs performLogin in the activity's coroutine scope. On success it saves the
 * token, user data and any permissions to encrypted preferences, then opens the next activity and
 * finishes. Success or an error text goes back to the form through onResult.
 */
package dev.lanvafen.ui.login

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.lifecycle.lifecycleScope
import dev.lanvafen.data.api.ApiClient
import dev.lanvafen.data.api.models.LoginRequest
import dev.lanvafen.data.local.EncryptedPreferencesManager
import dev.lanvafen.ui.management.ManagementActivity
import dev.lanvafen.ui.shift.ShiftTrackingActivity
import dev.lanvafen.ui.theme.LanvaFenTheme
import kotlinx.coroutines.launch

class LoginActivity : ComponentActivity() {

    /**
     * Assigned first in onCreate, before both the stored-session check and the composition read
     * it.
     */
    private lateinit var prefsManager: EncryptedPreferencesManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        prefsManager = EncryptedPreferencesManager.getInstance(this)
        
        // Если уже вошли, переводим сразу на главный экран
        if (prefsManager.isLoggedIn()) {
            val role = prefsManager.getRole()
            // ADMIN and MANAGER open management; any other stored role value opens shift tracking.
            val targetClass = when (role) {
                "ADMIN", "MANAGER" -> ManagementActivity::class.java
                else -> ShiftTrackingActivity::class.java
            }
            startActivity(Intent(this, targetClass))
            // Finishing and returning here takes the login screen out of the task and skips
            // setContent entirely.
            finish()
            return
        }

        setContent {
            val systemDark = isSystemInDarkTheme()
            val themePref = prefsManager.getThemePreference()
            // Only "DARK" or "LIGHT" force a mode; any other stored value follows the system
            // setting.
            val isDark = when (themePref) {
                "DARK" -> true
                "LIGHT" -> false
                else -> systemDark
            }

            LanvaFenTheme(darkTheme = isDark) {
                LoginScreen(
                    onLoginSubmit = { login, password, onResult ->
                        performLogin(login, password, onResult)
                    }
                )
            }
        }
    }

    private fun performLogin(
        login: String,
        password: String,
        onResult: (Boolean, String?) -> Unit
    ) {
        // Runs in the activity's lifecycle scope, so the request is tied to the activity's
        // lifetime.
        lifecycleScope.launch {
            try {
                val authService = ApiClient.getAuthService(this@LoginActivity)
                // Both fields are trimmed, so leading or trailing spaces in a password are dropped
                // before sending.
                val request = LoginRequest(login.trim(), password.trim())
                val response = authService.login(request)

                // Both conditions are needed: HTTP 2xx alone is not enough if the body's success
                // flag is false or missing.
                if (response.isSuccessful && response.body()?.success == true) {
                    val data = response.body()?.data
                    if (data != null) {
                        // Сохраняем токен и данные пользователя в защищенное хранилище
                        // Если login пустой — используем email или введённый логин
                        val actualLogin = data.user.login.ifEmpty { data.user.email ?: login.trim() }
                        prefsManager.saveAuthData(
                            token = data.token,
                            userId = data.user.id,
                            login = actualLogin,
                            role = data.user.role,
                            companyId = data.user.companyId
                        )
                        
                        // Сохраняем разрешения (permissions)
                        data.user.permissions?.let { perms ->
                            prefsManager.savePermissions(
                                perms.canManageGeozones,
                                perms.canCreateWorkers,
                                perms.canDeactivateWorkers,
                                perms.canViewReports
                            )
                        }
                        // The form is notified before navigation starts.
                        onResult(true, null)
                        
                        Toast.makeText(
                            this@LoginActivity, 
                            "Авторизация успешна (${data.user.role})", 
                            Toast.LENGTH_SHORT
                        ).show()

                        // Переход в зависимости от роли
                        val targetClass = when (data.user.role) {
                            "ADMIN", "MANAGER" -> ManagementActivity::class.java
                            else -> ShiftTrackingActivity::class.java
                        }
                        // Uses the server's role with the same mapping as the stored-session check
                        // at startup.
                        startActivity(Intent(this@LoginActivity, targetClass))
                        finish()
                    } else {
                        onResult(false, "Ответ сервера не содержит данных аутентификации.")
                    }
                } else {
                    // Обработка ошибок (например, 401 Unauthorized, 402 Payment Required)
                    val errorMsg = response.body()?.error?.message ?: when (response.code()) {
                        // A server-supplied error message wins; these texts apply only when the
                        // body has none, e.g. 401 with an empty body.
                        401 -> "Неверный логин или пароль."
                        402 -> "Срок действия лицензии истек (HTTP 402)."
                        403 -> "Учетная запись деактивирована администратором."
                        else -> "Ошибка авторизации (код ${response.code()})."
                    }
                    onResult(false, errorMsg)
                }
            } catch (e: Exception) {
                // Any exception, such as a network failure, is shown with its localized message or
                // a fixed fallback text.
                onResult(false, e.localizedMessage ?: "Сетевая ошибка при подключении к серверу.")
            }
        }
    }
}

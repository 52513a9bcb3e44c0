package dev.lanvafen.ui.management

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import dev.lanvafen.data.api.ApiClient
import dev.lanvafen.data.api.ManagementApiService
import dev.lanvafen.data.local.EncryptedPreferencesManager
import dev.lanvafen.ui.login.LoginActivity
import dev.lanvafen.ui.shift.ShiftTrackingActivity
import dev.lanvafen.ui.theme.LanvaFenTheme

class ManagementActivity : ComponentActivity() {

    lateinit var prefsManager: EncryptedPreferencesManager
    lateinit var apiService: ManagementApiService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefsManager = EncryptedPreferencesManager.getInstance(this)

        // Without a saved session, go to login and finish so Back cannot return here; returning
        // early leaves apiService uninitialized.
        if (!prefsManager.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        val role = prefsManager.getRole()
        // Only the ADMIN and MANAGER roles stay here; any other role, including none, is sent to
        // shift tracking.
        if (role != "ADMIN" && role != "MANAGER") {
            startActivity(Intent(this, ShiftTrackingActivity::class.java))
            finish()
            return
        }

        apiService = ApiClient.getManagementService(this)

        setContent {
            val systemDark = isSystemInDarkTheme()
            // The preference is held in remembered state passed to the content, so changing it
            // recomposes with the new theme; any value other than DARK or LIGHT follows the system
            // setting.
            val themePref = remember { mutableStateOf(prefsManager.getThemePreference()) }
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

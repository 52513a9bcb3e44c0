package dev.lanvafen.ui.shift

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import dev.lanvafen.data.api.ApiClient
import dev.lanvafen.data.local.AppDatabase
import dev.lanvafen.data.local.EncryptedPreferencesManager
import dev.lanvafen.data.local.SecureTimeManager
import dev.lanvafen.data.repository.ShiftRepository
import dev.lanvafen.location.LocationTracker
import dev.lanvafen.location.WifiAnchorScanner
import dev.lanvafen.ui.login.LoginActivity
import dev.lanvafen.ui.theme.LanvaFenTheme
import dev.lanvafen.work.SyncWorker

class ShiftTrackingActivity : ComponentActivity() {

    lateinit var repository: ShiftRepository
    /**
     * Created with the activity, unlike the lateinit fields, because getInstance needs no context.
     */
    val secureTimeManager = SecureTimeManager.getInstance()
    lateinit var prefsManager: EncryptedPreferencesManager
    lateinit var locationTracker: LocationTracker
    lateinit var wifiScanner: WifiAnchorScanner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check authentication
        prefsManager = EncryptedPreferencesManager.getInstance(this)
        // Returning here leaves repository, locationTracker and wifiScanner uninitialized, so any
        // later access must check first.
        if (!prefsManager.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // Initialize DAO, API and Repository
        val db = AppDatabase.getInstance(this)
        val apiService = ApiClient.getTimeLogService(this)
        
        // Worker id from the saved session
        val workerId = prefsManager.getUserId() ?: "unknown_worker"
        
        // Without a saved user id, logs are recorded under "unknown_worker". When the repository
        // schedules a sync, it runs through SyncWorker as an immediate sync.
        repository = ShiftRepository(
            timeLogDao    = db.timeLogDao(),
            apiService    = apiService,
            secureTimeMgr = secureTimeManager,
            workerId      = workerId,
            onSyncScheduled = { SyncWorker.enqueueImmediateSync(this) }
        )

        // Initialize Security components
        locationTracker = LocationTracker(this)
        wifiScanner = WifiAnchorScanner(this)

        setContent {
            val systemDark = isSystemInDarkTheme()
            val themePref = remember { mutableStateOf(prefsManager.getThemePreference()) }
            // Any preference other than DARK or LIGHT follows the system setting.
            val isDark = when (themePref.value) { "DARK" -> true; "LIGHT" -> false; else -> systemDark }
            LanvaFenTheme(darkTheme = isDark) {
                ShiftTrackingContent(
                    activity = this,
                    isDark = isDark,
                    themePref = themePref
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The tracker is not created when onCreate redirects to login
        if (::locationTracker.isInitialized) {
            locationTracker.stopTracking()
        }
    }
}

/*
 * Hosts the worker shift screen. onCreate checks the session and builds a ShiftRepository from the
 * local DAO, the API and a sync-worker callback, plus the location and Wi-Fi helpers that
 * ShiftTrackingContent reads through the activity. The content combines a fast GPS fix and the
 * connected BSSID, auto-selects a geozone, and asks LocalPresenceValidator whether the worker is
 * on site. One button checks out, checks in when presence is verified, opens location settings, or
 * retries the fix, in that order. Check-in and check-out start and stop ShiftTrackingService.
 */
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
import android.location.Location
import android.util.Log
import androidx.compose.runtime.MutableState
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.Manifest
import android.app.Activity
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import dev.lanvafen.data.api.models.BroadcastDto
import dev.lanvafen.location.LocalPresenceValidator
import dev.lanvafen.location.PresenceValidationResult
import dev.lanvafen.location.ShiftTrackingService
import dev.lanvafen.location.model.GeozoneTarget
import dev.lanvafen.ui.explanation.ExplanationSubmissionDialogContent
import dev.lanvafen.ui.theme.DestructiveRed

class ShiftTrackingActivity : ComponentActivity() {

    /**
     * These are assigned in onCreate only after the login check passes. The content composable
     * reads them through the activity, so they must exist before setContent.
     */
    lateinit var repository: ShiftRepository
    /**
     * Fetched as a singleton when the activity is constructed and handed to the repository.
     */
    val secureTimeManager = SecureTimeManager.getInstance()
    lateinit var prefsManager: EncryptedPreferencesManager
    lateinit var locationTracker: LocationTracker
    lateinit var wifiScanner: WifiAnchorScanner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check authentication
        prefsManager = EncryptedPreferencesManager.getInstance(this)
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
        
        // Every offline action the repository queues triggers an immediate SyncWorker run through
        // the callback.
        repository = ShiftRepository(
            timeLogDao    = db.timeLogDao(),
            apiService    = apiService,
            secureTimeManager = secureTimeManager,
            currentUserId = workerId,
            onOfflineActionQueued = { SyncWorker.enqueueImmediateSync(this) }
        )

        // Initialize Security components
        locationTracker = LocationTracker(this)
        wifiScanner = WifiAnchorScanner(this)

        setContent {
            val systemDark = isSystemInDarkTheme()
            val themePref = remember { mutableStateOf(prefsManager.getThemePreference()) }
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

// Requests a fast location fix (10 s timeout) and updates the screen's location-related state.
private fun triggerFastLocationFetch(
    coroutineScope: CoroutineScope,
    locationTracker: LocationTracker,
    isLocating: MutableState<Boolean>,
    isGpsTimeout: MutableState<Boolean>,
    currentLocation: MutableState<Location?>,
    isSpoofed: MutableState<Boolean>,
    isLocationDisabled: MutableState<Boolean>
) {
    // Runs in the caller's scope, so leaving the screen cancels a pending fix.
    coroutineScope.launch {
        isLocating.value = true
        // Clears an earlier timeout so the UI shows searching rather than the old failure.
        isGpsTimeout.value = false
        Log.d("LanvaFenLocation", "Triggering fast location fetch...")
        // Returns a Result instead of throwing, so both outcomes are handled below.
        val result = locationTracker.getFastLocationWithTimeout(10_000L)
        if (result.isSuccess) {
            val loc = result.getOrNull()
            if (loc != null) {
                currentLocation.value = loc
                isLocating.value = false
                isGpsTimeout.value = false
                // Every successful fix resets the spoof flag to false.
                isSpoofed.value = false
                Log.i("LanvaFenLocation", "Fast location succeeded: lat=${loc.latitude}, lon=${loc.longitude}")
            }
        } else {
            val ex = result.exceptionOrNull()
            Log.w("LanvaFenLocation", "Fast location fetch failed: ${ex?.message}")
            isLocating.value = false
            // A timeout is recognised either by exception type or by a message containing TIMEOUT
            // in any case. For example, a message "gps_timeout" sets isGpsTimeout.
            if (ex is TimeoutException || ex?.message?.contains("TIMEOUT", ignoreCase = true) == true) {
                isGpsTimeout.value = true
            } else if (ex?.message == "LOCATION_SERVICES_DISABLED") {
                // Only this exact message marks location services as off. The flag is cleared by
                // the settings launcher or by checkLocationSettings' onReady, and other failures
                // only stop the spinner.
                isLocationDisabled.value = true
            }
        }
    }
}

/**
 * Экран смены работника: объект, присутствие (GPS + Wi-Fi), кнопка смены, синхронизация,
 * рассылки, объяснительная, тема и выход.
 */
@Composable
fun ShiftTrackingContent(activity: ShiftTrackingActivity, isDark: Boolean, themePref: MutableState<String>) {
    val coroutineScope = rememberCoroutineScope()
    val availableGeozones = remember { mutableStateOf<List<GeozoneTarget>>(emptyList()) }
    val selectedGeozone = remember { mutableStateOf<GeozoneTarget?>(null) }
    val currentLocation = remember { mutableStateOf<Location?>(null) }
    val connectedBssid = remember { mutableStateOf<String?>(null) }
    // Once true, the auto-selection effect stops overriding the worker's choice.
    val hasUserManuallySelected = remember { mutableStateOf(false) }
    val showGeozoneDialog = remember { mutableStateOf(false) }
    // Starts true so the first frame shows loading before the startup effect runs.
    val isGeozonesLoading = remember { mutableStateOf(true) }
    val isLocating = remember { mutableStateOf(false) }
    val isGpsTimeout = remember { mutableStateOf(false) }
    val isSpoofed = remember { mutableStateOf(false) }
    val isLocationDisabled = remember { mutableStateOf(false) }
    val isOperating = remember { mutableStateOf(false) }
    val actionError = remember { mutableStateOf<String?>(null) }
    val broadcasts = remember { mutableStateOf<List<BroadcastDto>>(emptyList()) }
    val isBroadcastDismissed = remember { mutableStateOf(false) }
    val showExplanationDialog = remember { mutableStateOf(false) }
    // Null until the repository reports a shift. A non-null value switches the button and extra
    // controls into active-shift mode.
    val activeShift by activity.repository.activeShiftFlow.collectAsState(null)
    val unsyncedCount by activity.repository.unsyncedCount.collectAsState(0)

    // Свежая координата и подключённая сеть
    val refreshPresence = {
        connectedBssid.value = activity.wifiScanner.getConnectedBssid()
        triggerFastLocationFetch(coroutineScope, activity.locationTracker, isLocating, isGpsTimeout, currentLocation, isSpoofed, isLocationDisabled)
    }
    // Any granted permission, fine or coarse, is enough to refresh. If both are denied nothing
    // happens until the shift button is pressed.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) refreshPresence()
    }
    // Системный диалог включения геолокации
    val settingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Cleared before refreshing so the shift button leaves its settings branch.
            isLocationDisabled.value = false
            refreshPresence()
        }
    }

    // Runs once when the content enters composition. Shift-status sync and broadcasts run in child
    // coroutines so they do not delay the geozone load in this coroutine's own body.
    LaunchedEffect(Unit) {
        launch { activity.repository.syncActiveShiftStatus() }
        // Asks for both location permissions only when they are missing; the launcher callback
        // then refreshes presence.
        if (activity.locationTracker.hasLocationPermissions()) refreshPresence()
        else permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        launch {
            try {
                val response = ApiClient.getExplanationService(activity).getMobileBroadcasts()
                // Needs HTTP success and the body flag, and null data becomes an empty list.
                // Failures are only logged, so no broadcast card appears.
                if (response.isSuccessful && response.body()?.success == true) broadcasts.value = response.body()?.data ?: emptyList()
            } catch (e: Exception) {
                Log.w("LanvaFenShift", "Broadcasts load failed: ${e.message}")
            }
        }
        isGeozonesLoading.value = true
        // A failed Result shows its message as the action error, and the site list stays empty.
        activity.repository.getGeozones()
            .onSuccess { availableGeozones.value = it }
            .onFailure { actionError.value = it.message }
        isGeozonesLoading.value = false
    }

    // Автовыбор: объект с рабочей сетью, иначе ближайший (пока пользователь не выбрал сам)
    LaunchedEffect(availableGeozones.value, currentLocation.value, connectedBssid.value) {
        // After a manual pick, later location or network changes never replace the selection.
        if (hasUserManuallySelected.value) return@LaunchedEffect
        val loc = currentLocation.value
        // A site whose BSSID anchors match the connected network wins, taking the first match in
        // list order. Otherwise the nearest site by haversine distance is chosen: sites 3 km and
        // 200 m away give the 200 m one. Without a fix every distance is 0.0, so the first site is
        // taken, and an empty list gives null.
        selectedGeozone.value = availableGeozones.value.firstOrNull {
            LocalPresenceValidator.matchesBssidAnchor(connectedBssid.value, it.bssidAnchors) != null
        } ?: availableGeozones.value.minByOrNull { gz ->
            if (loc == null) 0.0 else LocalPresenceValidator.calculateHaversineDistance(loc.latitude, loc.longitude, gz.latitude, gz.longitude)
        }
    }

    val loc = currentLocation.value
    // With no site selected, a fixed unverified result at Double.MAX_VALUE distance is used, so
    // check-in stays locked.
    val presenceResult = selectedGeozone.value?.let {
        LocalPresenceValidator.validatePresence(it, loc?.latitude, loc?.longitude, connectedBssid.value, isSpoofed.value)
    } ?: PresenceValidationResult(isVerified = false, distanceMeters = Double.MAX_VALUE, isWithinRadius = false, isBssidMatched = false)
    val shift = activeShift
    val isShiftActive = shift != null
    // True whenever a shift is active, so check-out never depends on presence.
    val isActionUnlocked = isShiftActive || presenceResult.isVerified

    // The branch order sets priority: check out, then verified check-in, then the settings flow,
    // then refreshing presence. The loc used is the location read in this composition.
    val onShiftButton: () -> Unit = {
        val site = selectedGeozone.value
        when {
            // Check-out runs even with no site or unverified presence, passing whatever site,
            // coordinates and BSSID are currently known. Success clears the error and stops the
            // tracking service.
            isShiftActive -> coroutineScope.launch {
                // Brackets the call to disable the button, and is reset after the Result is
                // handled.
                isOperating.value = true
                activity.repository.checkOut(site, loc?.latitude, loc?.longitude, connectedBssid.value)
                    .onSuccess { actionError.value = null; ShiftTrackingService.stop(activity) }
                    .onFailure { actionError.value = it.message }
                isOperating.value = false
            }
            // Check-in needs both a site and verified presence. Success starts the tracking
            // service with the new log's id and the site.
            site != null && presenceResult.isVerified -> coroutineScope.launch {
                isOperating.value = true
                activity.repository.checkIn(site, loc?.latitude, loc?.longitude, loc?.accuracy, connectedBssid.value, isMock = isSpoofed.value)
                    .onSuccess { actionError.value = null; ShiftTrackingService.start(activity, it.id, site) }
                    .onFailure {
                        actionError.value = it.message
                        Toast.makeText(activity, it.message ?: "Смена не начата", Toast.LENGTH_SHORT).show()
                    }
                isOperating.value = false
            }
            // Asks the tracker about location settings. When the system offers a resolution, its
            // dialog is launched through settingsLauncher, whose result refreshes presence.
            isLocationDisabled.value -> activity.locationTracker.checkLocationSettings(
                onResolutionRequired = { settingsLauncher.launch(IntentSenderRequest.Builder(it.resolution).build()) },
                onReady = { isLocationDisabled.value = false; refreshPresence() },
                onFailed = { actionError.value = it.message }
            )
            // После таймаута GPS (и вне зоны) кнопка повторяет поиск координат
            else -> refreshPresence()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Смена", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        activity.prefsManager.getLogin()?.let { Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }

        // Рассылка компании
        val broadcast = broadcasts.value.firstOrNull()
        // Only the first broadcast is shown. Dismissal lives in remembered state only and is not
        // written to preferences.
        if (broadcast != null && !isBroadcastDismissed.value) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    broadcast.title?.let { Text(it, fontWeight = FontWeight.Bold) }
                    Text(broadcast.message, fontSize = 13.sp)
                    remember { DismissBroadcastButton(isBroadcastDismissed) }.DismissBroadcastButton()
                }
            }
        }

        OutlinedButton(onClick = { showGeozoneDialog.value = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Объект: ${selectedGeozone.value?.name ?: "не выбран"}")
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            // Receives the same state holders the button logic uses, so the card and the button
            // always describe the same presence result.
            ShiftTrackingPresenceContent(
                selectedGeozone, isGeozonesLoading, isLocationDisabled, isLocating, isGpsTimeout,
                presenceResult, currentLocation, connectedBssid, activity.wifiScanner
            )()
        }

        if (shift != null) Text("Смена начата: ${shift.startTime}", fontSize = 13.sp)

        // Without an active shift the button needs a selected site, even for the retry and
        // settings branches.
        Button(
            onClick = onShiftButton,
            enabled = !isOperating.value && (isShiftActive || selectedGeozone.value != null),
            modifier = Modifier.fillMaxWidth().height(56.dp),
            colors = if (isShiftActive) ButtonDefaults.buttonColors(containerColor = DestructiveRed) else ButtonDefaults.buttonColors()
        ) {
            ShiftTrackingButtonContent(
                isShiftActive, presenceResult, isLocationDisabled.value, isActionUnlocked, isOperating,
                isGpsTimeout, selectedGeozone, isGeozonesLoading, isLocating
            )(this)
        }
        actionError.value?.let { Text(it, color = DestructiveRed, fontSize = 13.sp) }

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Не синхронизировано: $unsyncedCount", modifier = Modifier.weight(1f), fontSize = 13.sp)
            // Launched in the screen's scope; the toast reports how many records the repository
            // says it synced.
            TextButton(onClick = { coroutineScope.launch { syncPendingLogsAndNotify(activity) } }) { Text("Синхронизировать") }
        }

        // The explanation entry point exists only while a shift is active.
        if (shift != null) {
            OutlinedButton(onClick = { showExplanationDialog.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Объяснительная")
            }
        }

        // Тема и выход
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Uses the same mode strings as the activity's theme logic. Each click persists the
            // mode and updates themePref, which recomposes with the new dark flag.
            listOf("SYSTEM" to "Система", "DARK" to "Тёмная", "LIGHT" to "Светлая").forEach { (mode, label) ->
                TextButton(onClick = { activity.prefsManager.setThemePreference(mode); themePref.value = mode }) {
                    Text(label, fontWeight = if (themePref.value == mode) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        // Clears stored preferences, then opens login and finishes this activity.
        OutlinedButton(
            onClick = {
                activity.prefsManager.clear()
                activity.startActivity(Intent(activity, LoginActivity::class.java))
                activity.finish()
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Выйти", color = DestructiveRed) }
    }

    // The list receives the selection, location, BSSID and manual-selection flag along with the
    // dialog's own visibility state.
    if (showGeozoneDialog.value) {
        AlertDialog(
            onDismissRequest = { showGeozoneDialog.value = false },
            title = { Text("Выберите объект") },
            text = {
                GeozoneListContent(
                    availableGeozones, selectedGeozone, currentLocation, connectedBssid, hasUserManuallySelected, showGeozoneDialog
                ).GeozoneListContent()
            },
            confirmButton = { ShiftTrackingDialogButton(showGeozoneDialog)() }
        )
    }

    // Needs a shift id, so the dialog also disappears if the shift ends while it is open.
    if (showExplanationDialog.value && shift != null) {
        ExplanationDialog(activity, shift.id, coroutineScope) { showExplanationDialog.value = false }
    }
}

// Диалог объяснительной с выбором файла через системный picker.
@Composable
private fun ExplanationDialog(activity: ShiftTrackingActivity, shiftId: String, coroutineScope: CoroutineScope, onClose: () -> Unit) {
    // All form state lives here and is handed down as MutableStates. It survives recomposition of
    // the inner content but is discarded when the dialog leaves composition.
    val isSubmitting = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("") }
    val comment = remember { mutableStateOf("") }
    val attachedUri = remember { mutableStateOf<Uri?>(null) }
    val attachedFileName = remember { mutableStateOf<String?>(null) }
    val attachedFileSize = remember { mutableStateOf<Long?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // A cancelled pick delivers null and leaves any earlier attachment in place.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            attachedUri.value = uri
            // Reads the display name and size from the provider. A missing column gives index -1
            // and a null value, and a null size cell stays null rather than 0.
            activity.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIdx = c.getColumnIndex(OpenableColumns.SIZE)
                    attachedFileName.value = if (nameIdx >= 0) c.getString(nameIdx) else null
                    attachedFileSize.value = if (sizeIdx >= 0 && !c.isNull(sizeIdx)) c.getLong(sizeIdx) else null
                }
            }
        }
    }
    // Dismissal by back gesture or outside tap is ignored while submitting.
    Dialog(onDismissRequest = { if (!isSubmitting.value) onClose() }) {
        // Takes 90% of the window height so the form and attachment controls have room.
        Surface(shape = RoundedCornerShape(16.dp), modifier = Modifier.fillMaxWidth().fillMaxHeight(0.9f)) {
            Column {
                // onSubmitted shows a confirmation toast and then closes, while onDismiss closes
                // directly.
                ExplanationSubmissionDialogContent(
                    onDismiss = onClose,
                    shiftId = shiftId,
                    onSubmitted = {
                        Toast.makeText(activity, "Объяснительная отправлена", Toast.LENGTH_SHORT).show()
                        onClose()
                    },
                    isSubmitting = isSubmitting,
                    filePickerLauncher = filePicker,
                    title = title,
                    comment = comment,
                    attachedUri = attachedUri,
                    attachedFileName = attachedFileName,
                    attachedFileSize = attachedFileSize,
                    errorMessage = errorMessage,
                    coroutineScope = coroutineScope,
                    context = activity
                )(this)
            }
        }
    }
}

/*
 * Runs a foreground service for the length of a shift that checks the device's location against at
 * most one circular geozone, watches Wi-Fi anchors, GPS state, battery level and how fresh the
 * last fix is, and stores each notable change as a pending shift event. The companion's start
 * packs the shift id, start time and optional geozone into intent extras. onStartCommand reads
 * them into fields, promotes the service to the foreground and calls startTrackingLoop, which
 * restarts four coroutines on one IO scope. Those coroutines share the mutable state fields below.
 * A stop action from the notification closes the active time log and stops the service, and a
 * missing active shift in the database also ends it.
 */
package dev.lanvafen.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import dev.lanvafen.R
import dev.lanvafen.data.local.AppDatabase
import dev.lanvafen.data.local.PendingShiftEvent
import dev.lanvafen.location.model.GeozoneTarget
import dev.lanvafen.location.model.LocationState
import dev.lanvafen.ui.shift.ShiftTrackingActivity
import dev.lanvafen.work.ShiftEventSyncWorker
import dev.lanvafen.work.SyncWorker
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/**
 * Foreground Tracking service to track active shift periods, monitor GPS geozones,
 * validate anchor Wi-Fi networks, detect spoofing, and display notifications.
 */
class ShiftTrackingService : Service() {

    /**
     * Holds the notification and intent constants plus static helpers, so callers never build the
     * service intent by hand.
     */
    companion object {
        private const val TAG = "ShiftTrackingService"
        const val CHANNEL_ID = "lanvafen_shift_tracking"
        const val ALERT_CHANNEL_ID = "lanvafen_shift_alerts"
        /**
         * The ongoing notification and each alert kind get their own id. A repeated alert of one
         * kind replaces the previous one, and cancelAlertNotification can remove one kind without
         * touching the others. sendAlertNotification also uses the alert id as its PendingIntent
         * request code.
         */
        const val NOTIFICATION_ID = 4001
        const val ALERT_NOTIFICATION_ID_GPS = 4002
        const val ALERT_NOTIFICATION_ID_SPOOF = 4003
        const val ALERT_NOTIFICATION_ID_BATTERY = 4004
        const val ALERT_NOTIFICATION_ID_SIGNAL = 4005

        /**
         * Sent back to this service by the notification's stop button. onStartCommand checks it
         * before reading any extras.
         */
        const val ACTION_STOP_SHIFT = "dev.lanvafen.action.STOP_SHIFT"

        /**
         * Keys shared by start and onStartCommand. The geozone keys are written only when a target
         * is given, and onStartCommand reads them only when EXTRA_GEOZONE_ID is present.
         */
        const val EXTRA_SHIFT_ID = "extra_shift_id"
        const val EXTRA_START_TIME_MS = "extra_start_time_ms"
        const val EXTRA_GEOZONE_ID = "extra_geozone_id"
        const val EXTRA_GEOZONE_NAME = "extra_geozone_name"
        const val EXTRA_LATITUDE = "extra_latitude"
        const val EXTRA_LONGITUDE = "extra_longitude"
        const val EXTRA_RADIUS = "extra_radius"
        const val EXTRA_BSSIDS = "extra_bssids"

        /**
         * startForegroundService obliges the service to call startForeground soon, and
         * onStartCommand does so on every non-stop start. The startTimeMs default is taken when
         * the call is made, not when the service runs.
         */
        fun start(
            context: Context,
            shiftId: String,
            target: GeozoneTarget? = null,
            startTimeMs: Long = System.currentTimeMillis()
        ) {
            val intent = Intent(context, ShiftTrackingService::class.java).apply {
                putExtra(EXTRA_SHIFT_ID, shiftId)
                putExtra(EXTRA_START_TIME_MS, startTimeMs)
                if (target != null) {
                    putExtra(EXTRA_GEOZONE_ID, target.id)
                    putExtra(EXTRA_GEOZONE_NAME, target.name)
                    putExtra(EXTRA_LATITUDE, target.latitude)
                    putExtra(EXTRA_LONGITUDE, target.longitude)
                    putExtra(EXTRA_RADIUS, target.radiusMeters)
                    // putStringArrayListExtra takes an ArrayList, so the anchor list is copied
                    // into one.
                    putStringArrayListExtra(EXTRA_BSSIDS, ArrayList(target.bssidAnchors))
                }
            }
            context.startForegroundService(intent)
        }

        /**
         * Only stops the service. onDestroy then removes the notification and cancels the scope,
         * but no time log is changed, so an open shift stays open in the database.
         */
        fun stop(context: Context) {
            val intent = Intent(context, ShiftTrackingService::class.java)
            context.stopService(intent)
        }
    }

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others. startTrackingLoop
     * clears only the children, so the scope stays usable, while onDestroy cancels the scope
     * itself.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Assigned in onCreate, which runs before any onStartCommand call uses these.
     */
    private lateinit var locationTracker: LocationTracker
    private lateinit var wifiScanner: WifiAnchorScanner

    /**
     * Set from the start intent and from the database flow. While it is null, handleLocationUpdate
     * and recordEvent return without doing anything.
     */
    internal var activeShiftId: String? = null
    private var geozoneTarget: GeozoneTarget? = null
    
    // GPS/Wi-Fi validation states
    private var isAnchorConnected = false
    /**
     * Kept after the anchor is lost so that the WIFI_ANCHOR_LOST event can report which BSSID was
     * last seen.
     */
    private var connectedAnchorBssid: String? = null
    /**
     * isCurrentlyOutside is the debounced zone state that events are based on, and
     * outsideConsecutiveCount counts raw fixes outside the radius in a row.
     */
    private var isCurrentlyOutside = false
    private var outsideConsecutiveCount = 0
    
    /**
     * Set when the service object is created, so the first checkpoint comes about 20 minutes after
     * creation, not right away.
     */
    private var lastCheckpointTimestamp = System.currentTimeMillis()
    /**
     * Stays null until the first distance to the geozone is computed, and then only feeds the
     * checkpoint text.
     */
    private var lastRecordedDistance: Float? = null
    
    /**
     * A value of 0 means no start time is known yet. buildForegroundNotification then falls back
     * to the current time for the chronometer.
     */
    internal var shiftStartEpochMs = 0L
    /**
     * Starts at creation time so the 90-second signal-lost check does not fire as soon as the
     * service starts. Only Tracking states move it forward.
     */
    internal var lastLocationReceivedTime = System.currentTimeMillis()

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        locationTracker = LocationTracker(this)
        wifiScanner = WifiAnchorScanner(this)
        createNotificationChannels()
    }

    /**
     * Every non-stop start replaces the fields from the intent where extras are present, shows the
     * foreground notification and restarts all loops.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Handle actions from notification clicks
        if (intent?.action == ACTION_STOP_SHIFT) {
            Log.i(TAG, "Action STOP_SHIFT triggered via notification action")
            // The stop handling reads and writes the database, so it runs on the IO scope. The
            // loops already running keep going until handleStopShiftAction calls stopSelf.
            serviceScope.launch {
                handleStopShiftAction()
            }
            return START_NOT_STICKY
        }

        // A restart redelivers the last start intent. An intent without an id keeps the previous
        // one, and the DB flow below can also supply it.
        val shiftId = intent?.getStringExtra(EXTRA_SHIFT_ID)
        if (shiftId != null) {
            activeShiftId = shiftId
        }
        
        // Cache start epoch ms for chronometer display
        val startTime = intent?.getLongExtra(EXTRA_START_TIME_MS, 0L) ?: 0L
        // Example: a redelivered intent with 0 keeps an earlier non-zero value, while a first
        // start without a time uses now.
        if (startTime > 0L) {
            shiftStartEpochMs = startTime
        } else if (shiftStartEpochMs == 0L) {
            shiftStartEpochMs = System.currentTimeMillis()
        }

        // Read geozone parameters
        val gId = intent?.getStringExtra(EXTRA_GEOZONE_ID)
        // The target is replaced only when an id is present, otherwise the previous target stays.
        // Missing coordinates default to 0.0 and a missing radius to 100 metres.
        if (gId != null) {
            val gName = intent.getStringExtra(EXTRA_GEOZONE_NAME) ?: "Объект"
            val gLat = intent.getDoubleExtra(EXTRA_LATITUDE, 0.0)
            val gLng = intent.getDoubleExtra(EXTRA_LONGITUDE, 0.0)
            val gRad = intent.getFloatExtra(EXTRA_RADIUS, 100f)
            val gAnchors = intent.getStringArrayListExtra(EXTRA_BSSIDS) ?: emptyList()
            
            geozoneTarget = GeozoneTarget(
                id = gId,
                name = gName,
                latitude = gLat,
                longitude = gLng,
                radiusMeters = gRad,
                bssidAnchors = gAnchors
            )
        }

        // Populate geozone name to show on the persistent foreground notification panel
        val notificationObjectName = geozoneTarget?.name ?: "Рабочий объект"
        // Rebuilt on every start so the title shows the current target's name and the chronometer
        // shows the current start time.
        val notification = buildForegroundNotification(notificationObjectName)
        
        // From Android Q onward the location foreground-service type is passed with the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // Start active location tracking scope
        startTrackingLoop()

        // The system recreates a killed service with this intent again, so the shift id and the
        // geozone target above are read again.
        return START_REDELIVER_INTENT
    }

    /**
     * Cancels the previous children first, so repeated start commands never leave two copies of
     * any loop or listener.
     */
    private fun startTrackingLoop() {
        // Cancel any previous loop to prevent multiple location listeners
        serviceScope.coroutineContext.cancelChildren()
        
        // Stop the service once no active shift remains in the DB
        serviceScope.launch {
            val db = AppDatabase.getInstance(applicationContext)
            // Watches the active shift in the database. Once none remains, stopSelf leads to
            // onDestroy, which cancels this scope along with the collector.
            db.timeLogDao().getActiveShiftFlow().collectLatest { activeShift ->
                if (activeShift == null) {
                    Log.i(TAG, "No active shift found in DB. Stopping service.")
                    stopSelf()
                } else {
                    activeShiftId = activeShift.id
                    // Fills the start time from the shift's createdAt only while it is still
                    // unset, then redraws the notification so the chronometer uses it.
                    if (shiftStartEpochMs == 0L && activeShift.createdAt > 0L) {
                        shiftStartEpochMs = activeShift.createdAt
                        updateForegroundNotification()
                    }
                }
            }
        }

        // Listen for location updates dynamically
        serviceScope.launch {
            // Takes a snapshot of the target, so later changes to geozoneTarget reach the tracker
            // only after startTrackingLoop runs again.
            val currentTarget = geozoneTarget
            val geozones = if (currentTarget != null) listOf(currentTarget) else emptyList()
            
            // Only Tracking states refresh lastLocationReceivedTime and reach the geofence check.
            // Other states leave both untouched.
            locationTracker.trackLocationWithDynamicPolling(geozones).collectLatest { locState ->
                if (locState is LocationState.Tracking) {
                    lastLocationReceivedTime = System.currentTimeMillis()
                    handleLocationUpdate(locState.location)
                } else if (locState is LocationState.SpoofDetected) {
                    // Spoof reports from the tracker raise the same alert and event type as
                    // handleLocationUpdate's own check, but here with the tracker's reason text.
                    sendAlertNotification(
                        notificationId = ALERT_NOTIFICATION_ID_SPOOF,
                        title = "Внимание: Fake GPS!",
                        message = "Обнаружена попытка подмены геопозиции. Отключите фиктивные локации."
                    )
                    
                    recordEvent(
                        type = "MOCK_LOCATION_DETECTED",
                        description = "Обнаружена попытка фиктивной геолокации: ${locState.reason}",
                        lat = locState.location.latitude,
                        lng = locState.location.longitude
                    )
                }
            }
        }

        // Start Wi-Fi Anchor monitoring & periodic checkpoints
        serviceScope.launch {
            // The first Wi-Fi check and the first checkpoint check happen 30 seconds after the
            // loop starts. Each later pass waits for the previous checks to finish.
            while (isActive) {
                delay(30_000) // Check every 30 seconds
                checkWifiAnchorState()
                checkPeriodicCheckpoint()
            }
        }

        // Hardware & System Service monitoring (Hardware-State Receivers polling)
        serviceScope.launch {
            // These flags live only in this coroutine, so a restart resets them. Because
            // gpsWasEnabled starts true, GPS that is already off raises the alert on the first
            // tick.
            var gpsWasEnabled = true
            var lowBatteryAlerted = false
            var signalLostAlerted = false
            // If this is null, GPS counts as disabled on every tick.
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager

            while (isActive) {
                delay(5_000) // Frequent, immediate state-check (every 5s)
                
                // 1. GPS enabled state check
                val isGpsCurrentlyEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
                if (!isGpsCurrentlyEnabled && gpsWasEnabled) {
                    // GPS just disabled
                    sendAlertNotification(
                        notificationId = ALERT_NOTIFICATION_ID_GPS,
                        title = "GPS отключен!",
                        message = "Включите геолокацию для учета смены"
                    )
                    gpsWasEnabled = false
                    recordEvent(
                        type = "GPS_DISABLED",
                        description = "Отключение GPS-модуля сотрудником во время смены"
                    )
                } else if (isGpsCurrentlyEnabled && !gpsWasEnabled) {
                    // GPS restored
                    cancelAlertNotification(ALERT_NOTIFICATION_ID_GPS)
                    gpsWasEnabled = true
                    recordEvent(
                        type = "GPS_RESTORED",
                        description = "Восстановление работы GPS-модуля"
                    )
                }

                // 2. Battery level check
                try {
                    val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                    // Passing a null receiver returns the sticky battery intent without
                    // registering anything.
                    val batteryStatus = registerReceiver(null, intentFilter)
                    val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                    val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
                    // Example: level 45 on scale 100 gives 45. Level 7 on scale 50 gives 14. A
                    // missing value gives -1, which matches neither branch below.
                    val batteryPct = if (level >= 0 && scale > 0) {
                        (level * 100) / scale
                    } else -1

                    // Alerts once below 15% and clears the flag only at 20% or more. Example: 14%
                    // alerts, 17% neither alerts again nor resets, and 20% resets. A reading of 0%
                    // is outside 1..14 and raises nothing.
                    if (batteryPct in 1..14 && !lowBatteryAlerted) {
                        // Critical low battery alert
                        lowBatteryAlerted = true
                        sendAlertNotification(
                            notificationId = ALERT_NOTIFICATION_ID_BATTERY,
                            title = "Низкий заряд батареи ($batteryPct%)",
                            message = "Подключите устройство к зарядному устройству для продолжения учета смены"
                        )
                        recordEvent(
                            type = "LOW_BATTERY",
                            description = "Критически низкий заряд аккумулятора: $batteryPct%"
                        )
                    } else if (batteryPct >= 20) {
                        // Okay to reset alert flag
                        lowBatteryAlerted = false
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "Battery check error: ${e.message}")
                }

                // 3. GPS Signal-Lost detection (no location fix for > 90 seconds)
                val now = System.currentTimeMillis()
                // Raised only while GPS is enabled, so a switched-off GPS produces just its own
                // alert. Example: the last fix at t=0 triggers this at the first tick after 90 s,
                // and a fix at t=100 s clears it within the next 5 s.
                if (lastLocationReceivedTime > 0 && (now - lastLocationReceivedTime) > 90_000 && isGpsCurrentlyEnabled && !signalLostAlerted) {
                    signalLostAlerted = true
                    sendAlertNotification(
                        notificationId = ALERT_NOTIFICATION_ID_SIGNAL,
                        title = "Потеря сигнала GPS!",
                        message = "Спутники GPS не обнаружены. Подойдите ближе к окну или открытому пространству"
                    )
                    recordEvent(
                        type = "GPS_SIGNAL_LOST",
                        description = "Потеря сигнала GPS более 90 секунд"
                    )
                } else if (lastLocationReceivedTime > 0 && (now - lastLocationReceivedTime) <= 90_000 && signalLostAlerted) {
                    // Only the alert is cleared here, and no event is recorded when the signal
                    // comes back.
                    signalLostAlerted = false
                    cancelAlertNotification(ALERT_NOTIFICATION_ID_SIGNAL)
                }
            }
        }
    }

    /**
     * Order matters: spoofed points return before the distance is computed, so they never move the
     * zone state or lastRecordedDistance.
     */
    internal suspend fun handleLocationUpdate(loc: Location) {
        if (activeShiftId == null) return

        // 1. Spoofing validation check
        val spoofRisk = AntiSpoofValidator.evaluateSpoofRisk(this, loc)
        if (spoofRisk.first) {
            // Alert the user in the panel/status bar
            sendAlertNotification(
                notificationId = ALERT_NOTIFICATION_ID_SPOOF,
                title = "Внимание: Fake GPS!",
                message = "Обнаружена попытка подмены геопозиции. Отключите фиктивные локации."
            )
            
            // Record the spoofing attempt
            recordEvent(
                type = "MOCK_LOCATION_DETECTED",
                description = "Обнаружена попытка подмены геопозиции (Fake GPS: ${spoofRisk.second})",
                lat = loc.latitude,
                lng = loc.longitude
            )
            // Returns before the geozone check. A missing geozone also ends processing at the next
            // step.
            return // Reject spoofed points
        }

        // 2. Geofence validation check
        val target = geozoneTarget ?: return
        
        // distanceBetween writes the distance in metres into results[0].
        val results = FloatArray(1)
        Location.distanceBetween(
            loc.latitude,
            loc.longitude,
            target.latitude,
            target.longitude,
            results
        )
        val distance = results[0]
        lastRecordedDistance = distance

        // A fix exactly on the radius counts as inside. Example: with radius 100, fixes at 120 and
        // then 130 record one exit on the second fix, while 120, 80, 130 resets the count and
        // records nothing. Later outside fixes keep raising the count, but isCurrentlyOutside
        // keeps the exit from being recorded twice.
        if (distance > target.radiusMeters) {
            // Is worker outside?
            outsideConsecutiveCount++
            
            // Register the exit only after 2 consecutive updates outside the radius
            if (outsideConsecutiveCount >= 2) {
                if (!isCurrentlyOutside) {
                    isCurrentlyOutside = true
                    recordEvent(
                        type = "ZONE_EXIT",
                        description = "Выход за пределы геозоны (дистанция: ~${distance.toInt()} м)",
                        lat = loc.latitude,
                        lng = loc.longitude,
                        detailsJson = "{\"distance_meters\":${distance.toInt()},\"geozone_id\":\"${target.id}\"}"
                    )
                }
            }
        } else {
            // Is worker inside?
            if (isCurrentlyOutside) {
                // ZONE_ENTER is recorded only after a recorded exit, so the first fix inside after
                // start records nothing.
                isCurrentlyOutside = false
                outsideConsecutiveCount = 0
                recordEvent(
                    type = "ZONE_ENTER",
                    description = "Возвращение в границы объекта",
                    lat = loc.latitude,
                    lng = loc.longitude,
                    detailsJson = "{\"distance_meters\":${distance.toInt()},\"geozone_id\":\"${target.id}\"}"
                )
            }
            outsideConsecutiveCount = 0
        }
    }

    /**
     * Records only changes between connected and not connected, never the steady state, and does
     * nothing without a target or anchors.
     */
    private suspend fun checkWifiAnchorState() {
        val target = geozoneTarget ?: return
        if (target.bssidAnchors.isEmpty()) return

        // Get current WiFi connection BSSID
        val connectedBssid = wifiScanner.getConnectedBssid()
        // The result is only compared with null. With no BSSID or a blank one it is null, and that
        // is handled as not connected to an anchor.
        val matches = if (!connectedBssid.isNullOrBlank()) {
            wifiScanner.matchesAnyAnchor(connectedBssid, target.bssidAnchors)
        } else null

        if (matches != null) {
            if (!isAnchorConnected) {
                isAnchorConnected = true
                connectedAnchorBssid = connectedBssid
                recordEvent(
                    type = "WIFI_ANCHOR_CONNECTED",
                    description = "Подключение к рабочей Wi-Fi сети (BSSID: $connectedBssid)",
                    detailsJson = "{\"bssid\":\"$connectedBssid\"}"
                )
            }
        } else {
            if (isAnchorConnected) {
                isAnchorConnected = false
                recordEvent(
                    type = "WIFI_ANCHOR_LOST",
                    description = "Потеря сигнала рабочей Wi-Fi сети",
                    detailsJson = "{\"previous_bssid\":\"$connectedAnchorBssid\"}"
                )
            }
        }
    }

    /**
     * Runs from the 30-second loop, so checkpoints are spaced between 20 and about 20.5 minutes
     * apart. Example: last checkpoint at 0, checks at 1,200,000 ms and later record one.
     */
    private suspend fun checkPeriodicCheckpoint() {
        val now = System.currentTimeMillis()
        // Record checkpoint every 20 minutes (1,200,000 ms)
        if (now - lastCheckpointTimestamp >= 20 * 60 * 1000) {
            lastCheckpointTimestamp = now
            // The distance is added to the text only once a geofence check has run.
            val distanceDesc = if (lastRecordedDistance != null) " (дистанция ~${lastRecordedDistance!!.toInt()} м)" else ""
            recordEvent(
                type = "LOCATION_CHECKPOINT",
                description = "Плановая фиксация присутствия на объекте$distanceDesc"
            )
        }
    }

    /**
     * Each call writes a new row with a fresh UUID, marked unsynced, then requests an immediate
     * event sync. Without a shift id the event is dropped, and failures are only logged, so
     * callers always continue.
     */
    private suspend fun recordEvent(
        type: String,
        description: String,
        lat: Double? = null,
        lng: Double? = null,
        detailsJson: String? = null
    ) {
        val shiftId = activeShiftId ?: return
        try {
            val db = AppDatabase.getInstance(applicationContext)
            val event = PendingShiftEvent(
                id = UUID.randomUUID().toString(),
                timeLogId = shiftId,
                type = type,
                description = description,
                latitude = lat,
                longitude = lng,
                detailsJson = detailsJson,
                createdAt = System.currentTimeMillis(),
                isSynced = false
            )
            db.pendingShiftEventDao().insertEvent(event)
            // Trigger sync immediately
            ShiftEventSyncWorker.enqueueImmediateSync(applicationContext)
            Log.i(TAG, "Recorded shift event: $type - $description")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to record event $type", e)
        }
    }

    private suspend fun handleStopShiftAction() {
        val shiftId = activeShiftId
        try {
            val db = AppDatabase.getInstance(applicationContext)
            val activeShift = db.timeLogDao().getActiveShift()
            if (activeShift != null && (shiftId == null || activeShift.id == shiftId)) {
                // The end time is stored as epoch milliseconds in text form.
                val endTimeStr = System.currentTimeMillis().toString()
                val durationMs = System.currentTimeMillis() - activeShift.createdAt
                val durationHours = maxOf(0.0, durationMs / 3600000.0)
                val finalHours = maxOf(0.01, durationHours).let {
                    String.format(Locale.US, "%.2f", it).toDouble()
                }

                val updatedLog = activeShift.copy(
                    endTime = endTimeStr,
                    totalHours = finalHours,
                    status = "COMPLETED",
                    actionType = "CHECK_OUT",
                    isSynced = false
                )
                // A check-in still queued keeps its own row, closed, and the check-out is queued
                // after it, so sync sends both.
                if (activeShift.isSynced) {
                    // An already synced row becomes the check-out itself.
                    db.timeLogDao().updateLog(updatedLog)
                } else {
                    // The existing row keeps its own action type and sync flag, while the new row
                    // takes updatedLog's fields with a fresh id and createdAt.
                    db.timeLogDao().updateLog(activeShift.copy(endTime = endTimeStr, totalHours = finalHours, status = "COMPLETED"))
                    db.timeLogDao().insertLog(updatedLog.copy(id = UUID.randomUUID().toString(), createdAt = System.currentTimeMillis()))
                }
                
                // Insert audit event
                recordEvent(
                    type = "CHECKOUT",
                    description = "Смена завершена через панель уведомлений"
                )
                
                // Start immediate sync of the queued check-out
                SyncWorker.enqueueImmediateSync(applicationContext)
                // Runs only when a matching shift was completed.
                Log.i(TAG, "Shift $shiftId completed via notification action button.")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop shift from notification action", e)
        } finally {
            // Runs whether or not a shift matched or the database work failed, so the stop button
            // always removes the notification and ends the service.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * The ongoing channel uses low importance and the alert channel high importance with vibration
     * and badge. Re-creating an existing channel on later onCreate calls does not change its
     * importance on Android.
     */
    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java)
        
        val trackingChannel = NotificationChannel(
            CHANNEL_ID,
            "Мониторинг активной смены",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Уведомление об активной смене и фоновом аудите присутствия"
        }
        manager?.createNotificationChannel(trackingChannel)

        val alertChannel = NotificationChannel(
            ALERT_CHANNEL_ID,
            "Предупреждения и алерты смены",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Критические предупреждения об отключении GPS, низком заряде и нарушениях"
            enableVibration(true)
            setShowBadge(true)
        }
        manager?.createNotificationChannel(alertChannel)
    }

    /**
     * Tapping the notification opens ShiftTrackingActivity, and the stop action sends
     * ACTION_STOP_SHIFT to this service. The two PendingIntents use request codes 0 and 2001, so
     * they stay separate. With setUsesChronometer, the when value serves as the base of the
     * elapsed-time display.
     */
    private fun buildForegroundNotification(objectName: String): Notification {
        val launchIntent = Intent(this, ShiftTrackingActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, ShiftTrackingService::class.java).apply {
            action = ACTION_STOP_SHIFT
        }
        val stopPendingIntent = PendingIntent.getService(
            this,
            2001,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Ensure chronometer base is valid
        val baseTime = if (shiftStartEpochMs > 0L) shiftStartEpochMs else System.currentTimeMillis()

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Смена активна: $objectName")
            .setContentText("Учет рабочего времени • Фоновый аудит")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setWhen(baseTime)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(0, "Завершить смену", stopPendingIntent)
            .build()
    }

    /**
     * Posting under NOTIFICATION_ID replaces the ongoing notification in place instead of adding a
     * second one.
     */
    internal fun updateForegroundNotification() {
        val objectName = geozoneTarget?.name ?: "Рабочий объект"
        val notification = buildForegroundNotification(objectName)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Alerts go to the high-importance channel and disappear when tapped. Each alert kind keeps
     * its own PendingIntent through the per-id request code.
     */
    internal fun sendAlertNotification(notificationId: Int, title: String, message: String) {
        val launchIntent = Intent(this, ShiftTrackingActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId, // Use ID as request code to have multiple separate PendingIntents
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL) // Vibrate and Sound!
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.notify(notificationId, notification)
    }

    private fun cancelAlertNotification(notificationId: Int) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.cancel(notificationId)
    }

    /**
     * Removes the ongoing notification, stops location updates and cancels every coroutine. This
     * also ends any stop handling still running, since it runs on this scope.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopForeground(STOP_FOREGROUND_REMOVE)
        locationTracker.stopTracking()
        serviceScope.cancel()
        Log.i(TAG, "ShiftTrackingService destroyed, ongoing notification removed.")
    }
}

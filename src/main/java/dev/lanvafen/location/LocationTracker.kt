/*
 * Wraps the fused location, geofencing and settings clients to give one-shot and streaming
 * location fixes, with each fix checked by AntiSpoofValidator before it is used.
 * getFastLocationWithTimeout returns a recent, accurate cached fix when there is one; otherwise it
 * asks for a fresh high-accuracy fix bounded by a timeout. Failures come back as Result values,
 * except the caller's own cancellation, which is rethrown. trackLocationWithDynamicPolling emits
 * LocationState values from a callbackFlow: a cached fix, a watchdog warning, then live updates
 * whose distance to the geozones picks the FAR, APPROACH or INSIDE request and, on entering a
 * zone, registers a geofence. The fields activeCallback, currentStrategy and isSpoofLocked are
 * shared by the flow, its callback and stopTracking, so they describe the most recently started
 * collection.
 */
package dev.lanvafen.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.CancellationTokenSource

import dev.lanvafen.location.model.GeozoneTarget
import dev.lanvafen.location.model.LocationState
import dev.lanvafen.location.model.PollingStrategy

import java.util.NoSuchElementException
import java.util.concurrent.TimeoutException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Holds a context for permission checks, system services, the three Play services clients and the
 * geofence PendingIntent, so one instance serves both the one-shot and the streaming paths.
 */
class LocationTracker(private val context: Context) {
    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    private val geofencingClient: GeofencingClient = LocationServices.getGeofencingClient(context)
    private val settingsClient: SettingsClient = LocationServices.getSettingsClient(context)

    /**
     * Set while a tracking flow is collected and cleared by its awaitClose or by stopTracking;
     * stopTracking uses it to find the callback to remove.
     */
    private var activeCallback: LocationCallback? = null
    /**
     * Read and written by the location callback to detect tier changes; each new collection resets
     * it to APPROACH before the first request is made.
     */
    private var currentStrategy: PollingStrategy = PollingStrategy.APPROACH
    /**
     * Once set by a spoofed live fix, both the cached-fix listener and the callback ignore all
     * later fixes until a new collection resets it.
     */
    private var isSpoofLocked: Boolean = false

    companion object {
        const val TAG = "LanvaFenLocation"
    }

    /**
     * Checks if location permissions are granted.
     */
    fun hasLocationPermissions(): Boolean {
        // Either permission is enough, so a coarse-only grant still passes and fixes may then be
        // coarse.
        val fine =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        Log.d(TAG, "Permissions check: fine=$fine, coarse=$coarse")
        return fine || coarse
    }

    /**
     * Checks if physical GPS or Network location services are turned on in system settings.
     */
    fun isLocationEnabled(): Boolean {
        // A failed lookup or a cast miss is treated as "disabled" rather than thrown.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (locationManager == null) {
            Log.w(TAG, "LocationManager is null on system service lookup")
            return false
        }
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        Log.d(TAG, "Location Providers Status - GPS: $gpsEnabled, Network: $networkEnabled")
        // True if at least one of the GPS and network providers is on.
        return gpsEnabled || networkEnabled
    }

    /**
     * Checks Google Play Services location compatibility/status.
     */
    fun checkLocationSettings(
        onResolutionRequired: (ResolvableApiException) -> Unit,
        onReady: () -> Unit,
        onFailed: (Exception) -> Unit
    ) {
        // The settings check describes a high-accuracy request with a 5000 ms interval, and
        // setAlwaysShow asks for the resolution dialog to be offered whenever resolution is
        // possible.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000).build()
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true)
        val checkTask = settingsClient.checkLocationSettings(builder.build())

        // Exactly one of the three callbacks runs for each call, on the Task listener thread.
        checkTask.addOnSuccessListener { response ->
            val states = response.locationSettingsStates
            Log.d(TAG, "Location settings satisfied (usable=${states?.isLocationUsable})")
            onReady()
        }.addOnFailureListener { exception ->
            Log.w(TAG, "Location settings not satisfied: ${exception.message}")
            // A ResolvableApiException lets the caller start the system dialog; any other failure
            // is final.
            if (exception is ResolvableApiException) {
                onResolutionRequired(exception)
            } else {
                onFailed(exception)
            }
        }
    }

    /**
     * Retrieves an instant location snapshot for initial display and session bootstrap.
     * Combines fast cached lastLocation lookups with bounded fresh GPS fix allocations.
     */
    suspend fun getFastLocationWithTimeout(timeoutMs: Long = 10000L): Result<Location> {
        // Both preconditions fail fast with distinct messages, so callers can tell a missing grant
        // from disabled services without any location call.
        if (!hasLocationPermissions()) {
            Log.w(TAG, "getFastLocation: Location permissions missing")
            return Result.failure(SecurityException("MISSING_PERMISSIONS"))
        }
        if (!isLocationEnabled()) {
            Log.w(TAG, "getFastLocation: System location services are disabled")
            return Result.failure(IllegalStateException("LOCATION_SERVICES_DISABLED"))
        }

        // 1. Immediately attempt to fetch cached lastLocation
        try {
            // Failures of the cached lookup resume with null, so this block only falls through to
            // the fresh fetch and never fails the whole call by itself.
            val lastLoc = suspendCancellableCoroutine<Location?> { continuation ->
                fusedLocationClient.lastLocation.addOnSuccessListener { loc ->
                    continuation.resume(loc)
                }.addOnFailureListener {
                    Log.w(TAG, "lastLocation lookup error: ${it.message}")
                    continuation.resume(null)
                }
            }
            if (lastLoc != null) {
                // Age is wall clock minus the fix timestamp; a fix stamped 45000 ms ago gives
                // ageMs 45000 and logs "age=45s".
                val ageMs = System.currentTimeMillis() - lastLoc.time
                Log.d(TAG, "Cached lastLocation: lat=${lastLoc.latitude}, lon=${lastLoc.longitude}, acc=${lastLoc.accuracy}m, age=${ageMs / 1000}s")
                
                // Reject spoofed cached fixes
                val spoofResult = AntiSpoofValidator.evaluateSpoofRisk(context, lastLoc)
                // The code treats first as the spoof verdict and second as the reason text; a
                // spoofed cached fix ends the call without trying a fresh fix.
                if (spoofResult.first) {
                    return Result.failure(SecurityException("GPS Mock spoof detected: ${spoofResult.second}"))
                }
                
                // Return cached location if it is at most 60 seconds old and accurate within 150 m
                if (ageMs <= 60000 && lastLoc.accuracy <= 150f) {
                    // Example: age 45 s with accuracy 80 m is returned here, while age 90 s or
                    // accuracy 200 m falls through to the fresh fetch.
                    Log.i(TAG, "Using fresh lastLocation as instant bootstrap fix")
                    return Result.success(lastLoc)
                }
            }
        } catch (e: Exception) {
            // Errors here, such as from AntiSpoofValidator, are only logged, and the fresh fetch
            // still runs.
            Log.w(TAG, "Error checking lastLocation: ${e.message}")
        }

        // 2. Perform fresh fetch with a strict timeout limit
        return try {
            // withTimeout throws TimeoutCancellationException, a CancellationException, so its catch
            // has to stay before the other two. The caller's own cancellation is passed on.
            withTimeout(timeoutMs) {
                // Each listener resumes the continuation once with a Result, so failure paths
                // never throw inside the coroutine.
                suspendCancellableCoroutine<Result<Location>> { continuation ->
                    val cancellationTokenSource = CancellationTokenSource()
                    // The token source lets a timeout or caller cancellation abort the pending
                    // Play services request.
                    fusedLocationClient.getCurrentLocation(
                        Priority.PRIORITY_HIGH_ACCURACY,
                        cancellationTokenSource.token
                    ).addOnSuccessListener { freshLoc ->
                        if (freshLoc != null) {
                            val spoofResult = AntiSpoofValidator.evaluateSpoofRisk(context, freshLoc)
                            if (spoofResult.first) {
                                Log.w(TAG, "Fresh GPS fix rejected due to spoofing: ${spoofResult.second}")
                                continuation.resume(Result.failure(SecurityException("GPS Mock spoof detected: ${spoofResult.second}")))
                            } else {
                                Log.i(TAG, "Fresh GPS fix acquired: lat=${freshLoc.latitude}, lon=${freshLoc.longitude}, acc=${freshLoc.accuracy}m")
                                continuation.resume(Result.success(freshLoc))
                            }
                        } else {
                            Log.w(TAG, "Fresh GPS fix returned null (satellites not locked)")
                            // A null fix is mapped to a NoSuchElementException so callers get a
                            // failure rather than a null location.
                            continuation.resume(Result.failure(NoSuchElementException("GPS_FIX_UNAVAILABLE")))
                        }
                    }.addOnFailureListener { ex ->
                        Log.e(TAG, "getCurrentLocation failed: ${ex.message}", ex)
                        continuation.resume(Result.failure(ex))
                    }

                    // Runs when withTimeout expires or the caller is cancelled, stopping the
                    // underlying location request.
                    continuation.invokeOnCancellation {
                        cancellationTokenSource.cancel()
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // The timeout is turned into a plain TimeoutException so callers see a normal failure
            // instead of a cancellation.
            Log.w(TAG, "Fresh GPS fix timed out after ${timeoutMs}ms")
            Result.failure(TimeoutException("GPS_TIMEOUT"))
        } catch (e: CancellationException) {
            // Rethrowing keeps structured cancellation working for the caller's scope.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "getFastLocation error: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Calculates dynamic tracking state including distance to nearest zones, 
     * updates power-saving polling tiers dynamically, and detects GPS spoof bypass attempts.
     */
    fun trackLocationWithDynamicPolling(geozones: List<GeozoneTarget>): Flow<LocationState> = callbackFlow {
        // Without permission, the flow emits one PermissionRequired state and completes, and no
        // location request is made.
        if (!hasLocationPermissions()) {
            Log.w(TAG, "trackLocationWithDynamicPolling: permissions not granted")
            trySend(LocationState.PermissionRequired(listOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )))
            close()
            // close() ends the channel, so returning without awaitClose is enough here.
            return@callbackFlow
        }

        if (!isLocationEnabled()) {
            Log.w(TAG, "trackLocationWithDynamicPolling: location services are disabled")
            // Unlike the permission case, the flow keeps going after reporting LocationDisabled,
            // so collectors may see this state followed by live fixes.
            trySend(LocationState.LocationDisabled)
            // Still attempt to start updates or wait for them to happen locally
        }

        // Reset for each new collection so a lock from an earlier session does not block this one.
        isSpoofLocked = false
        // Shared by the watchdog coroutine and the callback; the first live fix sets it and
        // cancels the watchdog.
        var hasReceivedFix = false

        // Initial fast cached push using lastLocation
        fusedLocationClient.lastLocation.addOnSuccessListener { cachedLoc ->
            if (cachedLoc != null && !isSpoofLocked) {
                val spoofCheck = AntiSpoofValidator.evaluateSpoofRisk(context, cachedLoc)
                if (!spoofCheck.first) {
                    // The cached fix is always scored with APPROACH, the tier this collection
                    // starts in, and a spoofed cached fix is dropped without locking.
                    val state = calculateTrackingState(cachedLoc, geozones, PollingStrategy.APPROACH)
                    Log.d(TAG, "Emitted instant cached location: lat=${cachedLoc.latitude}, lon=${cachedLoc.longitude}")
                    trySend(state)
                }
            }
        }

        // 10-second watchdog for GPS lock
        val watchdogJob = launch {
            // If no live fix has arrived after 10000 ms, a GpsTimeout is emitted once; the flow
            // stays open and later fixes are still delivered.
            delay(10000L)
            if (!hasReceivedFix) {
                Log.w(TAG, "GPS fix watchdog expired (10s) without satellite coordinates")
                trySend(LocationState.GpsTimeout("Низкая точность GPS / Спутники не найдены"))
            }
        }

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // After a lock, results that are still queued or delivered are discarded.
                if (isSpoofLocked) return

                // Batches without a last location are skipped and do not count as a fix for the
                // watchdog.
                val location = result.lastLocation ?: return
                hasReceivedFix = true
                watchdogJob.cancel()

                // Anti-Spoofing check
                val spoofCheck = AntiSpoofValidator.evaluateSpoofRisk(context, location)
                if (spoofCheck.first) {
                    // Setting the lock before removing updates keeps any result delivered in
                    // between from being processed.
                    isSpoofLocked = true
                    Log.e(TAG, "Lockdown! Spoof detected: ${spoofCheck.second}")
                    // Updates stop, but the flow is not closed; the collector still sees the
                    // SpoofDetected state and later closes it.
                    fusedLocationClient.removeLocationUpdates(this)
                    trySend(LocationState.SpoofDetected(location, spoofCheck.second ?: "MOCK_PROVIDER_DETECTED"))
                    return
                }

                // Compute distance to geozones
                val trackingState = calculateTrackingState(location, geozones, currentStrategy)

                // Update dynamic periodic strategies
                val newStrategy = when {
                    // Tier example: inside any radius gives INSIDE; outside but 320 m from the
                    // nearest centre gives APPROACH; 800 m gives FAR. With no geozones the
                    // distance is 0, so APPROACH is chosen.
                    trackingState.isInsideZone -> PollingStrategy.INSIDE
                    trackingState.distanceToNearestMeters <= 500f -> PollingStrategy.APPROACH
                    else -> PollingStrategy.FAR
                }

                // The state above was built with the tier in force before this fix, so
                // isPowerSavingGeofenceActive reflects the new tier only from the next fix.
                if (newStrategy != currentStrategy) {
                    currentStrategy = newStrategy
                    // The request is replaced only when the tier changes, so steady movement
                    // within a tier does not restart updates.
                    adjustLocationRequest(this, newStrategy)
                    
                    // Automatically register geofence when entering the INSIDE strategy window, for a
                    // zone whose radius covers the fix, which need not be the nearest by centre
                    val enteredZone = geozones.firstOrNull { zone ->
                        location.distanceTo(Location("target").apply { latitude = zone.latitude; longitude = zone.longitude }) <= zone.radiusMeters
                    }
                    // With overlapping zones, the first in list order whose radius covers the fix
                    // is registered.
                    if (newStrategy == PollingStrategy.INSIDE && enteredZone != null) {
                        registerGeofence(enteredZone)
                    }
                }

                Log.d(TAG, "Location update received: acc=${location.accuracy}m, dist=${trackingState.distanceToNearestMeters}m")
                // Sent on every accepted fix, including ones that changed tier.
                trySend(trackingState)
            }
        }

        // Lets stopTracking remove this callback from outside the flow.
        activeCallback = callback
        // Each collection starts in APPROACH, whatever tier an earlier collection ended in.
        currentStrategy = PollingStrategy.APPROACH

        val locationRequest = buildLocationRequest(currentStrategy)
        // Callbacks run on the main looper, so the shared fields and hasReceivedFix are written on
        // the main thread, while the watchdog reads hasReceivedFix from the producer scope.
        fusedLocationClient.requestLocationUpdates(locationRequest, callback, Looper.getMainLooper())

        // Runs when the collector cancels or the channel closes, removing updates and the watchdog
        // so nothing outlives the flow.
        awaitClose {
            watchdogJob.cancel()
            fusedLocationClient.removeLocationUpdates(callback)
            activeCallback = null
        }
    }

    /**
     * Iterates through locations to gather state data structure.
     */
    private fun calculateTrackingState(
        location: Location,
        geozones: List<GeozoneTarget>,
        strategy: PollingStrategy
    ): LocationState.Tracking {
        // Nearest is by distance to centre, which may differ from the zone that contains the fix.
        var nearestZone: GeozoneTarget? = null
        // Float.MAX_VALUE marks "no zone seen"; the result maps it to 0f with a null
        // nearestGeozone.
        var minDistance = Float.MAX_VALUE
        var isInside = false

        geozones.forEach { zone ->
            val targetLoc = Location("target").apply {
                latitude = zone.latitude
                longitude = zone.longitude
            }
            val dist = location.distanceTo(targetLoc)
            if (dist < minDistance) {
                minDistance = dist
                nearestZone = zone
            }
            // Inclusive: a fix exactly on the radius counts as inside, and any matching zone sets
            // the flag.
            if ( dist <= zone.radiusMeters) {
                isInside = true
            }
        }

        // For an empty list, this gives distance 0f, nearest null and isInsideZone false.
        return LocationState.Tracking(
            location = location,
            distanceToNearestMeters = if (minDistance == Float.MAX_VALUE) 0f else minDistance,
            nearestGeozone = nearestZone,
            isInsideZone = isInside,
            isPowerSavingGeofenceActive = strategy == PollingStrategy.INSIDE
        )
    }

    /**
     * Maps dynamic polling strategies to optimal GMS location parameters.
     */
    private fun buildLocationRequest(strategy: PollingStrategy): LocationRequest {
        return when (strategy) {
            // FAR trades accuracy for power: balanced priority every 30 s, no faster than 15 s,
            // and only after moving 25 m.
            PollingStrategy.FAR -> LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 30_000L)
                .setMinUpdateIntervalMillis(15_000L)
                .setMinUpdateDistanceMeters(25f)
                .build()
            
            // APPROACH uses high accuracy every 5 s, no faster than 2 s, with no distance filter,
            // so every fix is delivered.
            PollingStrategy.APPROACH -> LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000L)
                .setMinUpdateIntervalMillis(2_000L)
                .setMinUpdateDistanceMeters(0f)
                .build()
            
            // INSIDE relies on the geofence and polls at low power every 60 s, no faster than 30
            // s, after 10 m of movement.
            PollingStrategy.INSIDE -> LocationRequest.Builder(Priority.PRIORITY_LOW_POWER, 60_000L)
                .setMinUpdateIntervalMillis(30_000L)
                .setMinUpdateDistanceMeters(10f)
                .build()
        }
    }

    /**
     * Replaces requests when transitioning between statuses.
     */
    private fun adjustLocationRequest(callback: LocationCallback, strategy: PollingStrategy) {
        val newRequest = buildLocationRequest(strategy)
        // Removing first keeps the same callback from being registered with two requests at once.
        fusedLocationClient.removeLocationUpdates(callback)
        fusedLocationClient.requestLocationUpdates(newRequest, callback, Looper.getMainLooper())
    }

    /**
     * Registers a never-expiring enter/exit geofence around the given zone.
     */
    private fun registerGeofence(zone: GeozoneTarget) {
        // The request id is the zone id, and the circle uses the zone radius, so the geofence
        // matches the inside test of calculateTrackingState.
        val geofence = Geofence.Builder()
            .setRequestId(zone.id)
            .setCircularRegion(zone.latitude, zone.longitude, zone.radiusMeters)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
            .build()

        // INITIAL_TRIGGER_ENTER makes Play services report an enter event immediately when the
        // device is already inside at registration.
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofence(geofence)
            .build()

        val pendingIntent = getGeofencePendingIntent()
        // The returned Task is not observed, so a failed registration passes silently here.
        geofencingClient.addGeofences(request, pendingIntent)
    }

    private fun getGeofencePendingIntent(): PendingIntent {
        // setPackage restricts the broadcast to this app's receivers for the custom action.
        val intent = Intent("dev.lanvafen.ACTION_GEOFENCE_EVENT")
        intent.setPackage(context.packageName)
        
        // FLAG_UPDATE_CURRENT reuses one PendingIntent across calls; FLAG_MUTABLE lets the
        // geofencing service add event extras to the intent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    
        // Request code 0 and the same intent give every registered geofence one shared
        // PendingIntent.
        return PendingIntent.getBroadcast(context, 0, intent, flags)
    }

    /**
     * Stops continuous updates cleanly.
     */
    fun stopTracking() {
        // Only the location updates are removed; the flow, its watchdog and the channel stay open
        // until the collector cancels.
        activeCallback?.let {
            fusedLocationClient.removeLocationUpdates(it)
            activeCallback = null
        }
    }
    
    /**
     * Single-shot verified location lookup with the default 10-second timeout.
     */
    suspend fun getCurrentVerifiedLocation(): Result<Location> {
        // Same checks and spoof rejection as the fast path, so a recent cached fix may be returned
        // instead of a fresh one.
        return getFastLocationWithTimeout(10000L)
    }
}

package dev.lanvafen.ui.shift

import android.location.Location
import android.util.Log
import androidx.compose.runtime.MutableState
import dev.lanvafen.location.LocationTracker
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    coroutineScope.launch {
        isLocating.value = true
        // Clears a timeout flag left by an earlier attempt so a retry starts clean.
        isGpsTimeout.value = false
        Log.d("LanvaFenLocation", "Triggering fast location fetch...")
        val result = locationTracker.getFastLocationWithTimeout(10_000L)
        if (result.isSuccess) {
            val loc = result.getOrNull()
            if (loc != null) {
                currentLocation.value = loc
                isLocating.value = false
                isGpsTimeout.value = false
                // A fresh fix also clears the spoof flag.
                isSpoofed.value = false
                Log.i("LanvaFenLocation", "Fast location succeeded: lat=${loc.latitude}, lon=${loc.longitude}")
            }
        } else {
            val ex = result.exceptionOrNull()
            Log.w("LanvaFenLocation", "Fast location fetch failed: ${ex?.message}")
            isLocating.value = false
            // A timeout is recognised either by exception type or by "TIMEOUT" anywhere in the
            // message, ignoring case.
            if (ex is TimeoutException || ex?.message?.contains("TIMEOUT", ignoreCase = true) == true) {
                isGpsTimeout.value = true
            } else if (ex?.message == "LOCATION_SERVICES_DISABLED") {
                isLocationDisabled.value = true
            }
        }
    }
}

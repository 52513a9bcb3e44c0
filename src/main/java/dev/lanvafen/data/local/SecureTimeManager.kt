package dev.lanvafen.data.local

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

/**
 * Singleton providing timestamps derived from a server time anchor and the monotonic clock
 * of [TimeProvider], so that changes to the device clock do not affect them.
 */
class SecureTimeManager(
    private val timeProvider: TimeProvider = DefaultTimeProvider()
) {
    // Server Unix timestamp anchor paired with the monotonic clock reading taken at the same moment
    @Volatile
    private var anchorServerTimeMs: Long = timeProvider.currentTimeMillis()
    
    /**
     * Until updateServerTimeAnchor runs, the anchor is the device wall clock, so timestamps still
     * follow its setting.
     */
    @Volatile
    private var anchorElapsedRealtimeMs: Long = timeProvider.elapsedRealtime()

    companion object {
        @Volatile
        private var INSTANCE: SecureTimeManager? = null

        fun getInstance(): SecureTimeManager {
            // INSTANCE is volatile, so the second check inside the lock sees an instance another
            // thread just stored.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SecureTimeManager().also { INSTANCE = it }
            }
        }
    }

    /**
     * Stores the server Unix timestamp in milliseconds together with the current monotonic clock reading.
     */
    fun updateServerTimeAnchor(serverTimeMs: Long) {
        anchorServerTimeMs = serverTimeMs
        anchorElapsedRealtimeMs = timeProvider.elapsedRealtime()
    }

    /**
     * Returns the current Unix epoch time, extrapolated from the anchor using monotonic clock intervals.
     */
    fun getSecureTimestamp(): Long {
        // Example: anchor 1,000,000 taken at elapsed 5,000; at elapsed 65,000 this returns
        // 1,060,000.
        val currentElapsed = timeProvider.elapsedRealtime()
        val deltaMs = currentElapsed - anchorElapsedRealtimeMs
        return anchorServerTimeMs + deltaMs
    }

    /**
     * Gets the monotonic time from the time provider.
     */
    fun getElapsedRealtime(): Long {
        return timeProvider.elapsedRealtime()
    }

    /**
     * Computes the duration between two monotonic checkpoints in hours; negative durations count as zero.
     */
    fun calculateElapsedHours(startElapsedMs: Long, endElapsedMs: Long): Double {
        // Example: 5,400,000 ms gives 1.5 hours; 1,000 ms gives about 0.00028, which rounds to
        // 0.0.
        val durationMs = max(0L, endElapsedMs - startElapsedMs)
        val hrs = durationMs.toDouble() / (3600.0 * 1000.0)
        return kotlin.math.round(hrs * 100.0) / 100.0 // Round to 2 decimals
    }

    /**
     * Output is always UTC with milliseconds, e.g. 0 gives 1970-01-01T00:00:00.000Z.
     */
    fun formatIso8601(timestampMs: Long = getSecureTimestamp()): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(timestampMs))
    }
}

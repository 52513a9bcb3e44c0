package dev.lanvafen.data.local

import android.os.SystemClock

/**
 * Wall clock from System, monotonic time from SystemClock.elapsedRealtime.
 */
class DefaultTimeProvider : TimeProvider {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
    override fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
}

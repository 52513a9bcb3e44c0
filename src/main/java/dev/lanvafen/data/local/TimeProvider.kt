package dev.lanvafen.data.local

/**
 * Source of wall-clock time and monotonic elapsed time.
 */
interface TimeProvider {
    /**
     * Wall-clock time, which changing the device clock can shift.
     */
    fun currentTimeMillis(): Long
    /**
     * Monotonic; only differences between readings are meaningful.
     */
    fun elapsedRealtime(): Long
}

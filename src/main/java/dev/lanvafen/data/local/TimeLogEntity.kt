/*
 * Room row for one shift: string start and end times, monotonic readings for duration, and status
 * 'active' for an open shift.
 */
package dev.lanvafen.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * isSynced defaults to true, so rows awaiting upload must set it to false.
 */
@Entity(tableName = "time_logs")
data class TimeLogEntity(
    @PrimaryKey val id: String,
    val userId: String,
    val geozoneId: String,
    val startTime: String,
    val endTime: String? = null,
    val totalHours: Double? = null,
    val status: String,
    val isSynced: Boolean = true,
    val actionType: String = "CHECK_IN",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val bssid: String? = null,
    val startElapsedRealtimeMs: Long = 0L,
    val endElapsedRealtimeMs: Long? = null,
    val createdAt: Long = System.currentTimeMillis()
)

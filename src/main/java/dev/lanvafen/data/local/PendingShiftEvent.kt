/*
 * Room row for one event tied to a time log through timeLogId; new rows get a random UUID id and a
 * device-clock createdAt, and start unsynced.
 */
package dev.lanvafen.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "pending_shift_events")
data class PendingShiftEvent(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val timeLogId: String,
    val type: String,
    val description: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val detailsJson: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val isSynced: Boolean = false
)

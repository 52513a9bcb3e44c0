/*
 * Room access to the pending event queue: events are inserted, read oldest first for upload,
 * flagged synced by id, then the synced rows purged, while a per-shift Flow emits that shift's
 * events newest first.
 */
package dev.lanvafen.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingShiftEventDao {
    /**
     * REPLACE means inserting an event whose id already exists overwrites the stored row,
     * including its isSynced flag.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEvent(event: PendingShiftEvent)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEventSync(event: PendingShiftEvent)

    @Query("SELECT * FROM pending_shift_events WHERE isSynced = 0 ORDER BY createdAt ASC")
    suspend fun getUnsyncedEvents(): List<PendingShiftEvent>

    @Query("SELECT * FROM pending_shift_events WHERE timeLogId = :timeLogId ORDER BY createdAt DESC")
    fun getEventsForShiftFlow(timeLogId: String): Flow<List<PendingShiftEvent>>

    /**
     * An empty ids list expands to IN (), which matches and updates nothing.
     */
    @Query("UPDATE pending_shift_events SET isSynced = 1 WHERE id IN (:ids)")
    suspend fun markAsSynced(ids: List<String>)

    @Query("DELETE FROM pending_shift_events WHERE isSynced = 1")
    suspend fun deleteSyncedEvents()

    @Query("DELETE FROM pending_shift_events WHERE id = :id")
    suspend fun deleteEventById(id: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEvents(events: List<PendingShiftEvent>)
}

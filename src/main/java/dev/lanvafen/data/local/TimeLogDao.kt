/*
 * Room access to time_logs, where a row with status 'active' is the open shift and isSynced tracks
 * upload. Unsynced logs are read oldest first; once uploaded, a row is either flagged by id or
 * rekeyed and flagged in one step with updateIdAndMarkSynced.
 */
package dev.lanvafen.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TimeLogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLog(log: TimeLogEntity)

    /**
     * Without ORDER BY, if several rows are active, which one LIMIT 1 returns is unspecified; null
     * when none is active.
     */
    @Query("SELECT * FROM time_logs WHERE status = 'active' LIMIT 1")
    suspend fun getActiveShift(): TimeLogEntity?

    @Query("SELECT * FROM time_logs WHERE status = 'active' LIMIT 1")
    fun getActiveShiftFlow(): Flow<TimeLogEntity?>

    @Query("SELECT * FROM time_logs WHERE status = 'active' LIMIT 1")
    fun getActiveShiftSync(): TimeLogEntity?

    @Update
    suspend fun updateLog(log: TimeLogEntity)

    /**
     * Changes the primary key and sets isSynced in a single statement; if no row has oldId,
     * nothing changes.
     */
    @Query("UPDATE time_logs SET id = :newId, isSynced = 1 WHERE id = :oldId")
    suspend fun updateIdAndMarkSynced(oldId: String, newId: String)

    @Query("SELECT * FROM time_logs WHERE isSynced = 0 ORDER BY createdAt ASC")
    suspend fun getUnsyncedLogs(): List<TimeLogEntity>

    @Query("UPDATE time_logs SET isSynced = 1 WHERE id = :id")
    suspend fun markAsSynced(id: String)

    @Query("SELECT * FROM time_logs ORDER BY startTime DESC")
    fun getAllLogs(): Flow<List<TimeLogEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLogs(logs: List<TimeLogEntity>)

    @Query("DELETE FROM time_logs WHERE id = :id")
    suspend fun deleteLogById(id: String)

    @Query("SELECT COUNT(*) FROM time_logs WHERE isSynced = 0")
    fun getUnsyncedCount(): Flow<Int>

    /**
     * Deletes every row, synced or not.
     */
    @Query("DELETE FROM time_logs")
    suspend fun clearAll()
}

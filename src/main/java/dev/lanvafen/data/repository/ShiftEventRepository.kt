/*
 * Stores shift events in a local table through a DAO, each with a fresh UUID, the current time and
 * an unsynced flag, then sends every unsynced event to the server in one batch request. Recording
 * and syncing are separate calls. Events are marked synced only after the server confirms the
 * batch, and the DAO is then asked to delete synced events. Any failed sync leaves them pending
 * for the next attempt.
 */
package dev.lanvafen.data.repository

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dev.lanvafen.data.api.TimeLogApiService
import dev.lanvafen.data.api.models.ShiftEventItemDto
import dev.lanvafen.data.api.models.ShiftEventsBatchRequest
import dev.lanvafen.data.local.PendingShiftEvent
import dev.lanvafen.data.local.PendingShiftEventDao
import kotlinx.coroutines.flow.Flow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Repository for shift events.
 * Records events locally and syncs them with the server.
 */
class ShiftEventRepository(
    private val pendingShiftEventDao: PendingShiftEventDao,
    private val apiService: TimeLogApiService
) {
    /**
     * One Gson instance, reused by every sync to turn stored details JSON into maps.
     */
    private val gson = Gson()
    /**
     * Records an event locally.
     * It is synced later in a batch.
     */
    suspend fun recordEvent(
        timeLogId: String,
        type: String,
        description: String,
        latitude: Double? = null,
        longitude: Double? = null,
        detailsJson: String? = null
    ): PendingShiftEvent {
        // The event starts unsynced so that getUnsyncedEvents picks it up. createdAt is in epoch
        // milliseconds and is formatted only at sync time.
        val event = PendingShiftEvent(
            id = UUID.randomUUID().toString(),
            timeLogId = timeLogId,
            type = type,
            description = description,
            latitude = latitude,
            longitude = longitude,
            detailsJson = detailsJson,
            createdAt = System.currentTimeMillis(),
            isSynced = false
        )

        // Save locally
        pendingShiftEventDao.insertEvent(event)

        return event
    }

    /**
     * Synchronous method to record an event locally.
     */
    fun recordEventSync(
        timeLogId: String,
        type: String,
        description: String,
        latitude: Double? = null,
        longitude: Double? = null,
        detailsJson: String? = null
    ): PendingShiftEvent {
        val event = PendingShiftEvent(
            id = UUID.randomUUID().toString(),
            timeLogId = timeLogId,
            type = type,
            description = description,
            latitude = latitude,
            longitude = longitude,
            detailsJson = detailsJson,
            createdAt = System.currentTimeMillis(),
            isSynced = false
        )

        // Builds the same record as recordEvent but uses the DAO's non-suspending insert, for
        // callers outside a coroutine.
        pendingShiftEventDao.insertEventSync(event)
        return event
    }

    /**
     * Gets a shift's events as a Flow.
     */
    fun getEventsForShiftFlow(timeLogId: String): Flow<List<PendingShiftEvent>> {
        return pendingShiftEventDao.getEventsForShiftFlow(timeLogId)
    }

    /**
     * Syncs pending events with the server (batch).
     */
    suspend fun syncPendingEvents(): Int {
        // A snapshot of pending events. Only these ids are marked later, so events inserted while
        // the request is in flight stay unsynced.
        val pending = pendingShiftEventDao.getUnsyncedEvents()

        if (pending.isEmpty()) {
            return 0
        }

        // Convert to DTOs
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            // Forces UTC so that the literal 'Z' suffix is accurate. For example, createdAt 0
            // becomes 1970-01-01T00:00:00.000Z.
            timeZone = TimeZone.getTimeZone("UTC")
        }

        val events = pending.map { event ->
            ShiftEventItemDto(
                timeLogId = event.timeLogId,
                type = event.type,
                description = event.description,
                latitude = event.latitude,
                longitude = event.longitude,
                details = event.detailsJson?.takeIf { it.isNotBlank() }?.let {
                    // Blank or unparseable details become null instead of failing the batch, and
                    // the event is still sent.
                    try {
                        gson.fromJson<Map<String, Any>>(it, object : TypeToken<Map<String, Any>>() {}.type)
                    } catch (e: Exception) {
                        null
                    }
                },
                offline = true,
                createdAt = dateFormat.format(Date(event.createdAt))
            )
        }

        // Send to the server
        try {
            val response = apiService.sendEventsBatch(ShiftEventsBatchRequest(events))
            // A response without a success status returns 0 and leaves every event pending.
            if (!response.isSuccessful) {
                return 0
            }
            val result = response.body()

            // Marking needs both a successful HTTP status and success == true in the body. A null
            // body counts as failure.
            if (result?.success == true) {
                // Mark as synced
                val ids = pending.map { it.id }
                pendingShiftEventDao.markAsSynced(ids)

                // Clean up events already synced
                pendingShiftEventDao.deleteSyncedEvents()

                // Prefers the count the server reports and falls back to the batch size when it is
                // absent.
                return result.data?.count ?: pending.size
            }

            return 0
        } catch (e: Exception) {
            // Network errors also return 0. Nothing is marked, so the next call resends the same
            // events.
            return 0
        }
    }
}

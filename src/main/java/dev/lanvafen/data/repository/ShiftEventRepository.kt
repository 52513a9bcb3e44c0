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
 * Repositorio para eventos del turno.
 * Registra eventos localmente y los sincroniza con el servidor.
 */
class ShiftEventRepository(
    private val pendingShiftEventDao: PendingShiftEventDao,
    private val apiService: TimeLogApiService
) {
    private val gson = Gson()
    /**
     * Registra un evento localmente.
     * Se sincronizará en batch más tarde.
     */
    suspend fun recordEvent(
        timeLogId: String,
        type: String,
        description: String,
        latitude: Double? = null,
        longitude: Double? = null,
        detailsJson: String? = null
    ): PendingShiftEvent {
        // Each call gets a fresh random id, so recording the same event twice stores two rows.
        // Nothing deduplicates them.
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

        // Guardar localmente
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

        pendingShiftEventDao.insertEventSync(event)
        return event
    }

    /**
     * Obtiene eventos de un turno como Flow.
     */
    fun getEventsForShiftFlow(timeLogId: String): Flow<List<PendingShiftEvent>> {
        return pendingShiftEventDao.getEventsForShiftFlow(timeLogId)
    }

    /**
     * Sincroniza eventos pendientes con el servidor (batch).
     */
    suspend fun syncPendingEvents(): Int {
        val pending = pendingShiftEventDao.getUnsyncedEvents()

        // With nothing pending, no request is made, and 0 is returned.
        if (pending.isEmpty()) {
            return 0
        }

        // Convertir a DTOs
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            // Timestamps are formatted in UTC to match the literal 'Z', with Locale.US for ASCII
            // digits. For example, createdAt 0 becomes "1970-01-01T00:00:00.000Z".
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
                    // Details that fail to parse are sent as null, so one bad payload does not
                    // block the batch.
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

        // Enviar al servidor
        try {
            val response = apiService.sendEventsBatch(ShiftEventsBatchRequest(events))
            // On any failure the rows stay unsynced and the whole batch is resent on the next
            // call.
            if (!response.isSuccessful) {
                return 0
            }
            val result = response.body()

            if (result?.success == true) {
                // Marcar como sincronizados
                val ids = pending.map { it.id }
                // Only ids from the earlier snapshot are marked, so events recorded during the
                // request wait for the next sync.
                pendingShiftEventDao.markAsSynced(ids)

                // Limpiar eventos ya sincronizados
                pendingShiftEventDao.deleteSyncedEvents()

                // Uses the server's count when present, otherwise the number of events sent.
                return result.data?.count ?: pending.size
            }

            return 0
        } catch (e: Exception) {
            return 0
        }
    }
}

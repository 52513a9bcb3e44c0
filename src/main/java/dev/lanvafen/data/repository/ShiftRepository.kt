/*
 * Records one user's work shifts by checking in and out of a geozone. A local database row is what
 * callers observe, and the server decides whenever it answers. checkIn and checkOut each validate
 * presence and call the API. When that call throws, they write an unsynced row and fire the
 * offline callback, and syncPendingLogs later replays those rows. syncActiveShiftStatus reconciles
 * the local active row with the server's. Hour totals come from elapsed-realtime readings stored
 * on the row, so checkOut and reconciliation rely on a row created earlier by checkIn or by
 * reconciliation.
 */
package dev.lanvafen.data.repository

import dev.lanvafen.data.api.TimeLogApiService
import dev.lanvafen.data.api.models.CheckInRequest
import dev.lanvafen.data.api.models.CheckOutRequest
import dev.lanvafen.data.local.SecureTimeManager
import dev.lanvafen.data.local.TimeLogDao
import dev.lanvafen.data.local.TimeLogEntity
import dev.lanvafen.location.LocalPresenceValidator
import dev.lanvafen.location.model.GeozoneTarget
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * All shared state lives in the DAO rather than in this class. currentUserId is written into each
 * row this class builds from scratch, and onOfflineActionQueued, when set, runs once after each
 * offline write in checkIn or checkOut.
 */
class ShiftRepository(
    private val timeLogDao: TimeLogDao,
    private val apiService: TimeLogApiService,
    private val secureTimeManager: SecureTimeManager = SecureTimeManager.getInstance(),
    private val currentUserId: String,
    private val onOfflineActionQueued: (() -> Unit)? = null
) {
    // Observe active shift flow from the local database
    val activeShiftFlow: Flow<TimeLogEntity?>
        get() = timeLogDao.getActiveShiftFlow()
    /**
     * Reports the DAO's count of unsynced rows. The offline branches of checkIn and checkOut add
     * such rows, and syncPendingLogs flags them synced as the server acknowledges each one.
     */
    val unsyncedCount: Flow<Int>
        get() = timeLogDao.getUnsyncedCount()

    /**
     * Check in validation sequence:
     * 1. Perform local presence validation (GPS, BSSID, mock location)
     * 2. If validation failed -> hard block
     * 3. Call server API to create active log
     * 4. If Offline / network failure -> save locally and set sync flag as false
     */
    suspend fun checkIn(
        geozone: GeozoneTarget,
        latitude: Double?,
        longitude: Double?,
        accuracy: Float? = null,
        bssid: String?,
        deviceInfo: Map<String, Any>? = null,
        isMock: Boolean = false
    ): Result<TimeLogEntity> {
        // Step 1. Local Presence validation
        val validationResult = LocalPresenceValidator.validatePresence(
            geozone = geozone,
            latitude = latitude,
            longitude = longitude,
            bssid = bssid,
            isMock = isMock
        )

        // A failed presence check is final: nothing is stored and no request is sent. A null
        // reason is reported as "PRESENCE_NOT_VERIFIED".
        if (!validationResult.isVerified) {
            return Result.failure(SecurityException(validationResult.reason ?: "PRESENCE_NOT_VERIFIED"))
        }

        // Step 2. Capture start timestamps (ISO time and elapsed realtime)
        val startTimeIso = secureTimeManager.formatIso8601()
        // The elapsed reading is stored on the row so that later hour totals come from two elapsed
        // readings rather than wall-clock strings. The ISO string is used as startTime only in the
        // offline branch.
        val startElapsed = secureTimeManager.getElapsedRealtime()

        // Step 3. Try server-side check-in
        return try {
            // accuracy and deviceInfo go only on this live request. Neither row built below
            // carries them, so a replay from syncPendingLogs sends neither.
            val request = CheckInRequest(
                geozoneId = geozone.id,
                latitude = latitude,
                longitude = longitude,
                accuracy = accuracy,
                bssid = bssid,
                deviceInfo = deviceInfo
            )

            // Any exception from here through the insert falls to the catch and is handled as
            // offline. An explicit refusal from the server instead returns a failure with nothing
            // stored.
            val response = apiService.checkIn(request)
            if (response.isSuccessful && response.body()?.success == true) {
                val serverLog = response.body()?.data
                // A successful response with no data is reported as a failure and leaves no local
                // row. A later syncActiveShiftStatus inserts whatever active shift the server
                // reports.
                if (serverLog != null) {
                    // Start local active shift in the local database
                    val syncedEntity = TimeLogEntity(
                        id = serverLog.id,
                        userId = currentUserId,
                        geozoneId = geozone.id,
                        startTime = serverLog.startTime,
                        endTime = null,
                        totalHours = null,
                        status = "active",
                        isSynced = true,
                        actionType = "CHECK_IN",
                        latitude = latitude,
                        longitude = longitude,
                        bssid = bssid,
                        startElapsedRealtimeMs = startElapsed
                    )
                    // The row takes the server's id and startTime, but startElapsedRealtimeMs is
                    // the local reading that checkOut later subtracts from.
                    timeLogDao.insertLog(syncedEntity)
                    Result.success(syncedEntity)
                } else {
                    Result.failure(IllegalStateException("Empty server data"))
                }
            } else {
                // For example, a 500 reply whose body is null under Retrofit yields "Check-in
                // failed on server (code: 500)".
                val errorMsg = response.body()?.error?.message ?: "Check-in failed on server (code: ${response.code()})"
                Result.failure(IllegalStateException(errorMsg))
            }
        } catch (e: Exception) {
            // Step 4. Network failure/unstable connection -> offline queue mode!
            // Write locally as pending sync
            val localId = UUID.randomUUID().toString()
            // The random UUID is a local id only; once the server accepts the replay,
            // syncPendingLogs swaps it for the server's id through updateIdAndMarkSynced.
            val offlineEntity = TimeLogEntity(
                id = localId,
                userId = currentUserId,
                geozoneId = geozone.id,
                startTime = startTimeIso,
                endTime = null,
                totalHours = null,
                status = "active",
                isSynced = false,
                actionType = "CHECK_IN",
                latitude = latitude,
                longitude = longitude,
                bssid = bssid,
                startElapsedRealtimeMs = startElapsed
            )
            timeLogDao.insertLog(offlineEntity)
            // The caller receives success, so a queued check-in looks like a started shift until
            // sync either confirms it or leaves it pending.
            onOfflineActionQueued?.invoke()
            Result.success(offlineEntity)
        }
    }

    /**
     * Unlike checkIn, a failed presence check does not block check-out; it only decides the
     * status. The method fails when no active row exists or when the server explicitly refuses.
     */
    suspend fun checkOut(
        geozone: GeozoneTarget?,
        latitude: Double?,
        longitude: Double?,
        bssid: String?,
        isMock: Boolean = false
    ): Result<TimeLogEntity> {
        // Find current active log
        val activeLog = timeLogDao.getActiveShift() ?: return Result.failure(IllegalStateException("NO_ACTIVE_SHIFT_FOUND"))

        // Verify if active zone presence requirements match
        val isPresenceVerified = if (geozone != null) {
            LocalPresenceValidator.validatePresence(geozone, latitude, longitude, bssid, isMock).isVerified
        } else {
            true // No geozone given, nothing to verify
        }

        val endElapsed = secureTimeManager.getElapsedRealtime()
        val endTimeIso = secureTimeManager.formatIso8601()

        // Calculate total hours
        val totalHours = secureTimeManager.calculateElapsedHours(activeLog.startElapsedRealtimeMs, endElapsed)
        // For example, a device outside the zone closes as "FORCE_CLOSED", and a null geozone
        // always gives "COMPLETED". A status returned by the server replaces either value.
        val finalStatus = if (isPresenceVerified) "COMPLETED" else "FORCE_CLOSED"

        return try {
            // The request carries only the position, not the local row's id or the hours computed
            // above.
            val checkOutRequest = CheckOutRequest(
                latitude = latitude,
                longitude = longitude,
                bssid = bssid
            )

            val response = apiService.checkOut(checkOutRequest)
            if (response.isSuccessful && response.body()?.success == true) {
                val serverLog = response.body()?.data
                // Each server field wins only when present. If the server returns endTime and
                // status but a null totalHours, the row keeps the locally computed hours.
                val resolvedEndTime = serverLog?.endTime ?: endTimeIso
                val resolvedHours = serverLog?.totalHours ?: totalHours
                val resolvedStatus = serverLog?.status ?: finalStatus

                // Unlike the offline branch, this row keeps the check-in's coordinates and BSSID.
                val closedEntity = activeLog.copy(
                    endTime = resolvedEndTime,
                    totalHours = resolvedHours,
                    status = resolvedStatus,
                    isSynced = true,
                    actionType = "CHECK_OUT",
                    endElapsedRealtimeMs = endElapsed
                )
                timeLogDao.updateLog(closedEntity)
                Result.success(closedEntity)
            } else {
                // A server rejection leaves the active row unchanged and still active, with
                // nothing queued.
                val serverErrMsg = response.body()?.error?.message ?: "Check-out rejected by server (code: ${response.code()})"
                Result.failure(IllegalStateException(serverErrMsg))
            }
        } catch (e: Exception) {
            // Offline fallback: store as completed locally with isSynced = false, at the check-out's
            // own location
            val closedEntity = activeLog.copy(
                endTime = endTimeIso,
                totalHours = totalHours,
                status = finalStatus,
                isSynced = false,
                actionType = "CHECK_OUT",
                latitude = latitude,
                longitude = longitude,
                bssid = bssid,
                endElapsedRealtimeMs = endElapsed
            )
            // A synced check-in row becomes the queued CHECK_OUT. A check-in still queued keeps its
            // own row, closed, and the check-out is queued after it, so sync sends both.
            if (activeLog.isSynced) {
                timeLogDao.updateLog(closedEntity)
            } else {
                // This row keeps isSynced false and actionType CHECK_IN, so it is still replayed
                // as a check-in, now carrying its end time and hours.
                timeLogDao.updateLog(activeLog.copy(endTime = endTimeIso, totalHours = totalHours, status = finalStatus))
                // The new row copies everything else from closedEntity, startElapsedRealtimeMs
                // included, but gets its own UUID and a createdAt of now.
                timeLogDao.insertLog(closedEntity.copy(id = UUID.randomUUID().toString(), createdAt = System.currentTimeMillis()))
            }
            onOfflineActionQueued?.invoke()
            // In the queued-check-in case the returned entity carries the check-in row's id, not
            // the id of the inserted CHECK_OUT row.
            Result.success(closedEntity)
        }
    }

    /**
     * Sync of pending logs when the device connects again.
     * Retransmits unsynced Check-Ins/Check-Outs to the backend,
     * modifying local records upon server ack. Stops at the first error.
     */
    suspend fun syncPendingLogs(): Int {
        // Counts only acknowledged rows. If an exception ends the pass midway, the count reached
        // so far is still returned.
        var successfullySyncedCount = 0
        val unsyncedLogs = timeLogDao.getUnsyncedLogs()

        try {
            // Rows are sent one at a time in the order getUnsyncedLogs returns them.
            for (log in unsyncedLogs) {
                // Rows with any other actionType are skipped and not counted.
                if (log.actionType == "CHECK_IN") {
                    // The replay sends no start time, so the stored startTime and hours stay
                    // local.
                    val request = CheckInRequest(
                        geozoneId = log.geozoneId,
                        latitude = log.latitude,
                        longitude = log.longitude,
                        bssid = log.bssid
                    )
                    val response = apiService.checkIn(request)
                    // A refused or data-less response leaves the row unsynced and the loop moves
                    // on to the next row. Only a thrown exception ends the pass.
                    if (response.isSuccessful && response.body()?.success == true) {
                        val serverLog = response.body()?.data
                        if (serverLog != null) {
                            // Update local id if ID has shifted or keep synced = true
                            timeLogDao.updateIdAndMarkSynced(log.id, serverLog.id)
                            successfullySyncedCount++
                        }
                    }
                } else if (log.actionType == "CHECK_OUT") {
                    val request = CheckOutRequest(
                        latitude = log.latitude,
                        longitude = log.longitude,
                        bssid = log.bssid
                    )
                    val response = apiService.checkOut(request)
                    if (response.isSuccessful && response.body()?.success == true) {
                        // Unlike a replayed check-in, the row keeps its id and only its sync flag
                        // changes.
                        timeLogDao.markAsSynced(log.id)
                        successfullySyncedCount++
                    }
                }
            }
        } catch (e: Exception) {
            // Fails silently, will retry later
        }
        return successfullySyncedCount
    }

    /**
     * A non-empty personal list wins. An empty or refused personal list falls through to the
     * organisation list, and a refused organisation list gives a failure with the server's
     * message. An exception triggers one more organisation request.
     */
    suspend fun getGeozones(): Result<List<GeozoneTarget>> {
        return try {
            // First try worker's personalized assigned geozones
            val myZonesResponse = apiService.getMyGeozones()
            if (myZonesResponse.isSuccessful && myZonesResponse.body()?.success == true) {
                val dtos = myZonesResponse.body()?.data ?: emptyList()
                val parsedList = dtos.map { it.toGeozoneTarget() }
                // An empty personal list counts the same as a refused call.
                if (parsedList.isNotEmpty()) {
                    return Result.success(parsedList)
                }
            }

            // Fallback to full organization geozone registry
            val response = apiService.getGeozones()
            if (response.isSuccessful && response.body()?.success == true) {
                val dtos = response.body()?.data ?: emptyList()
                val parsedList = dtos.map { it.toGeozoneTarget() }
                Result.success(parsedList)
            } else {
                val errMsg = response.body()?.error?.message ?: "Ошибка получения списка геозон (код: ${response.code()})"
                Result.failure(IllegalStateException(errMsg))
            }
        } catch (e: Exception) {
            // Absolute offline/error fallback, attempt standard organization zones
            try {
                // This is a second organisation request even when the exception came from the
                // first one.
                val response = apiService.getGeozones()
                if (response.isSuccessful && response.body()?.success == true) {
                    val dtos = response.body()?.data ?: emptyList()
                    val parsedList = dtos.map { it.toGeozoneTarget() }
                    Result.success(parsedList)
                } else {
                    // The original exception is reported, not the reason for this second refusal.
                    Result.failure(e)
                }
            } catch (ex: Exception) {
                // The first exception is reported here too; ex is discarded.
                Result.failure(e)
            }
        }
    }

    /**
     * Queries server to synchronize active shift state.
     * Resolves discrepancies between local and remote active states.
     */
    suspend fun syncActiveShiftStatus(): Result<TimeLogEntity?> {
        // On a successful reply, the server's answer decides the local active row: it is inserted,
        // renamed or closed. Any failure leaves local rows untouched.
        return try {
            val response = apiService.getActiveShift()
            if (response.isSuccessful && response.body()?.success == true) {
                val serverLog = response.body()?.data
                val localActive = timeLogDao.getActiveShift()

                if (serverLog != null) {
                    // The inserted row's startElapsedRealtimeMs is now, so a later checkOut counts
                    // hours from this reconciliation, not from the server's startTime. Its bssid
                    // is null.
                    if (localActive == null) {
                        // Server has an active shift but we do not have one locally
                        val mappedLocal = TimeLogEntity(
                            id = serverLog.id,
                            userId = currentUserId,
                            geozoneId = serverLog.geozoneId,
                            startTime = serverLog.startTime,
                            endTime = null,
                            totalHours = null,
                            status = "active",
                            isSynced = true,
                            actionType = "CHECK_IN",
                            latitude = serverLog.latitude,
                            longitude = serverLog.longitude,
                            bssid = null,
                            startElapsedRealtimeMs = secureTimeManager.getElapsedRealtime()
                        )
                        timeLogDao.insertLog(mappedLocal)
                        Result.success(mappedLocal)
                    } else {
                        // We have a local shift. Match IDs or update server sync status.
                        if (localActive.id != serverLog.id) {
                            // The row is renamed to the server id and marked synced, but the
                            // returned object is the one read before, with the old id and sync
                            // flag.
                            timeLogDao.updateIdAndMarkSynced(localActive.id, serverLog.id)
                        }
                        Result.success(localActive)
                    }
                } else {
                    // Server has NO active shift: close a synced local active shift, if any
                    if (localActive != null && localActive.isSynced) {
                        // Only a synced row is closed. An unsynced one is a queued check-in the
                        // server has not yet received, so it stays active. The closed row is
                        // marked "COMPLETED" and synced, so nothing is queued.
                        val endElapsed = secureTimeManager.getElapsedRealtime()
                        val closedEntity = localActive.copy(
                            endTime = secureTimeManager.formatIso8601(),
                            totalHours = secureTimeManager.calculateElapsedHours(localActive.startElapsedRealtimeMs, endElapsed),
                            status = "COMPLETED",
                            isSynced = true
                        )
                        timeLogDao.updateLog(closedEntity)
                    }
                    Result.success(null)
                }
            } else {
                // A non-success reply returns a failure carrying only the HTTP code and changes no
                // local rows.
                Result.failure(IllegalStateException("Server check failed (code: ${response.code()})"))
            }
        } catch (e: Exception) {
            // Exceptions, including any from the DAO calls above, are returned as a failure rather
            // than thrown.
            Result.failure(e)
        }
    }
}

/*
 * Background job that uploads queued shift events. It counts the unsynced rows, hands the queue to
 * ShiftEventRepository and asks WorkManager to retry only when something was waiting but nothing
 * went out. The companion enqueues it as one named one-off job that waits for a connected network.
 */
package dev.lanvafen.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dev.lanvafen.data.api.ApiClient
import dev.lanvafen.data.local.AppDatabase
import dev.lanvafen.data.repository.ShiftEventRepository

/**
 * Пакетная отправка событий смены (PendingShiftEvent) на сервер.
 */
class ShiftEventSyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val dao = AppDatabase.getInstance(applicationContext).pendingShiftEventDao()
        // The count is taken before syncing, so an empty queue that sends 0 ends in success rather
        // than retrying forever. A partial send, such as 3 pending and 1 sent, also counts as
        // success.
        val pending = dao.getUnsyncedEvents().size
        val sent = ShiftEventRepository(dao, ApiClient.getTimeLogService(applicationContext)).syncPendingEvents()
        // syncPendingEvents возвращает 0 при ошибке — тогда повторим позже
        return if (pending > 0 && sent == 0) Result.retry() else Result.success()
    }

    companion object {
        private const val WORK_NAME = "lanvafen_shift_event_sync"

        fun enqueueImmediateSync(context: Context) {
            val request = OneTimeWorkRequestBuilder<ShiftEventSyncWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // APPEND_OR_REPLACE queues the new request behind a pending or running job of the same
            // name, and starts a new chain if the earlier one failed or was cancelled.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }
    }
}

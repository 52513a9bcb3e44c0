/*
 * Uploads the offline queue of check-in and check-out logs. It builds a ShiftRepository from the
 * database, the API client, the secure clock and the stored user id, counts the unsynced logs,
 * syncs them and retries unless the number sent reaches that count. The companion schedules the
 * same worker two ways under one connected-network constraint: a 15-minute periodic job kept if
 * already scheduled, and a one-off job for syncing right away.
 */
package dev.lanvafen.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dev.lanvafen.data.api.ApiClient
import dev.lanvafen.data.local.AppDatabase
import dev.lanvafen.data.local.EncryptedPreferencesManager
import dev.lanvafen.data.local.SecureTimeManager
import dev.lanvafen.data.repository.ShiftRepository
import java.util.concurrent.TimeUnit

/**
 * Фоновая отправка офлайн-очереди (check-in / check-out с isSynced = false) на сервер.
 */
class SyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val db = AppDatabase.getInstance(applicationContext)
        // With no stored user id the sync still runs, under the fixed id "unknown_worker".
        val repository = ShiftRepository(
            timeLogDao = db.timeLogDao(),
            apiService = ApiClient.getTimeLogService(applicationContext),
            secureTimeManager = SecureTimeManager.getInstance(),
            currentUserId = EncryptedPreferencesManager.getInstance(applicationContext).getUserId() ?: "unknown_worker"
        )
        // The count is taken before the sync, and any shortfall retries: 2 pending and 1 sent
        // gives retry, while 0 pending and 0 sent gives success.
        val pending = db.timeLogDao().getUnsyncedLogs().size
        // Отправлено не всё (сеть или отказ сервера) — повторим позже
        return if (repository.syncPendingLogs() < pending) Result.retry() else Result.success()
    }

    companion object {
        private const val PERIODIC_WORK_NAME = "lanvafen_sync_periodic"
        private const val IMMEDIATE_WORK_NAME = "lanvafen_sync_immediate"

        private val networkConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /**
         * KEEP leaves an existing periodic job and its schedule untouched, so calling this again
         * does not restart the 15-minute cycle; 15 minutes is also WorkManager's minimum periodic
         * interval.
         */
        fun enqueuePeriodicSync(context: Context) {
            val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(networkConstraints)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun enqueueImmediateSync(context: Context) {
            val request = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(networkConstraints)
                .build()
            // The name differs from the periodic job's, so a one-off sync can run alongside the
            // periodic schedule and leave it unchanged.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(IMMEDIATE_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }
    }
}

/*
 * Runs the repository's pending-log sync, then toasts the count it returns.
 */
package dev.lanvafen.ui.shift

import android.widget.Toast

internal suspend fun syncPendingLogsAndNotify(activity: ShiftTrackingActivity) {
    val count = activity.repository.syncPendingLogs()
    Toast.makeText(activity, "Синхронизировано записей: $count", Toast.LENGTH_SHORT).show()
}

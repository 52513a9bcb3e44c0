/*
 * Pairs per-user summary rows with session rows; both lists default to empty yet stay nullable, so
 * readers must null-check.
 */
package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

data class TimeLogsReportData(
    @SerializedName("summary") val summary: List<TimeLogSummaryItemDto>? = emptyList(),
    @SerializedName("sessions") val sessions: List<TimeLogSessionDto>? = emptyList()
)

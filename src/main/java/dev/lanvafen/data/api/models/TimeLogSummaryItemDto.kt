/*
 * Carries one per-user summary row whose total hours and session count are required, non-null
 * numbers.
 */
package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

data class TimeLogSummaryItemDto(
    @SerializedName("user_id") val userId: String,
    @SerializedName("total_hours") val totalHours: Double,
    @SerializedName("sessions_count") val sessionsCount: Int
)

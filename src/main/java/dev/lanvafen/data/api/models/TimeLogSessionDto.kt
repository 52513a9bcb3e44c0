/*
 * Carries one time-log session that Gson fills from snake_case JSON keys through the
 * SerializedName annotations.
 */
package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Start and end times stay raw strings with no parsing here; end time, hours, minutes and the
 * nested user and geozone summaries may each be null.
 */
data class TimeLogSessionDto(
    @SerializedName("id") val id: String,
    @SerializedName("user_id") val userId: String,
    @SerializedName("geozone_id") val geozoneId: String,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String?,
    @SerializedName("total_hours") val totalHours: Double?,
    @SerializedName("effective_minutes") val effectiveMinutes: Int?,
    @SerializedName("status") val status: String,
    @SerializedName("user") val user: UserSummaryDto?,
    @SerializedName("geozone") val geozone: GeozoneSummaryDto?
)

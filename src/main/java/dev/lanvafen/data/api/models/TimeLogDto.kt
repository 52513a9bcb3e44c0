package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Shift as the server sends it. endTime and totalHours are null while the shift is open.
 */
data class TimeLogDto(
    @SerializedName("id") val id: String,
    @SerializedName("geozone_id") val geozoneId: String,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String?,
    @SerializedName("total_hours") val totalHours: Double?,
    @SerializedName("status") val status: String?,
    @SerializedName("latitude") val latitude: Double?,
    @SerializedName("longitude") val longitude: Double?
)

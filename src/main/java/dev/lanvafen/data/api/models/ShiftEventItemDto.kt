package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * One shift event; createdAt is ISO-8601 UTC, details the parsed JSON or null.
 */
data class ShiftEventItemDto(
    @SerializedName("time_log_id") val timeLogId: String,
    @SerializedName("type") val type: String,
    @SerializedName("description") val description: String,
    @SerializedName("latitude") val latitude: Double?,
    @SerializedName("longitude") val longitude: Double?,
    @SerializedName("details") val details: Map<String, Any>?,
    @SerializedName("offline") val offline: Boolean,
    @SerializedName("created_at") val createdAt: String
)

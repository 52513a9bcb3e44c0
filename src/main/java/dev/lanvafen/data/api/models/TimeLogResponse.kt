package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * data is null when there is no shift (timelogs/active) or on error.
 */
data class TimeLogResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: TimeLogDto?,
    @SerializedName("error") val error: ApiError?
)

/*
 * Wraps a report reply: a success flag, then report data or an ApiError, either of which may be
 * null.
 */
package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

data class TimeLogsReportResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: TimeLogsReportData?,
    @SerializedName("error") val error: ApiError?
)

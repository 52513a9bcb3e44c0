/*
 * Response envelope for an event batch upload: success flag, stored-event count as data, and an
 * error.
 */
package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

data class ShiftEventsBatchResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: ShiftEventsBatchData?,
    @SerializedName("error") val error: ApiError?
)

package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Envelope of calls that return no data.
 */
data class GenericSuccessResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error") val error: ApiError?
)

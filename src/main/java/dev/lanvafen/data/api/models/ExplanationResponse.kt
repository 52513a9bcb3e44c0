package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Envelope of the explanation upload; only success and error are read.
 */
data class ExplanationResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error") val error: ApiError?
)

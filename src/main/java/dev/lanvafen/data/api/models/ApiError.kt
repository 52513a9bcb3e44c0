package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Error part of the response envelope; the message is shown to the user as is.
 */
data class ApiError(
    @SerializedName("message") val message: String?
)

package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * One message from the company to its workers; created_at stays a raw string.
 */
data class BroadcastDto(
    @SerializedName("id") val id: String,
    @SerializedName("title") val title: String?,
    @SerializedName("message") val message: String,
    @SerializedName("created_at") val createdAt: String?
)

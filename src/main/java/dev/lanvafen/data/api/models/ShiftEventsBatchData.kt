package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Number of events the server stored.
 */
data class ShiftEventsBatchData(
    @SerializedName("count") val count: Int?
)

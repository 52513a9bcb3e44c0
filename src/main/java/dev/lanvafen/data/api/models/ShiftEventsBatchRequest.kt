package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Body of timelogs/events/batch.
 */
data class ShiftEventsBatchRequest(
    @SerializedName("events") val events: List<ShiftEventItemDto>
)

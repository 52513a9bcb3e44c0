package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Compact site view inside a report session.
 */
data class GeozoneSummaryDto(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String
)

/*
 * Response envelope with a success flag, a list of GeozoneDto sites as data, and an error.
 */
package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

data class GeozonesResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: List<GeozoneDto>?,
    @SerializedName("error") val error: ApiError?
)

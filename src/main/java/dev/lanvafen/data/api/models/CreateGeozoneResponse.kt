/*
 * Creation reply: a success flag, the new geozone as nullable data, and a nullable error.
 */
package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

data class CreateGeozoneResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: GeozoneDto?,
    @SerializedName("error") val error: ApiError?,
)

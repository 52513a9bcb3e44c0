package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Body of timelogs/checkout; the server closes the active shift of the caller.
 */
data class CheckOutRequest(
    @SerializedName("latitude") val latitude: Double?,
    @SerializedName("longitude") val longitude: Double?,
    @SerializedName("bssid") val bssid: String?
)

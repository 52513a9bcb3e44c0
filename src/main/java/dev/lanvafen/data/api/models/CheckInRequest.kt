package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * accuracy and deviceInfo default to null (syncPendingLogs omits them); Gson leaves nulls out.
 */
data class CheckInRequest(
    @SerializedName("geozone_id") val geozoneId: String,
    @SerializedName("latitude") val latitude: Double?,
    @SerializedName("longitude") val longitude: Double?,
    @SerializedName("accuracy") val accuracy: Float? = null,
    @SerializedName("bssid") val bssid: String?,
    @SerializedName("device_info") val deviceInfo: Map<String, Any>? = null
)

/*
 * Geozone creation body: a named centre point with a radius in meters.
 */
package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * The BSSID anchors default to an empty list, so Gson sends an empty array when a caller passes
 * none.
 */
data class CreateGeozoneRequest(
    @SerializedName("name") val name: String,
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("radius_meters") val radiusMeters: Float,
    @SerializedName("bssid_anchors") val bssidAnchors: List<String> = emptyList(),
)

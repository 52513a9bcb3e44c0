/*
 * Maps a site from the server's JSON and converts it to the GeozoneTarget that the location code
 * uses.
 */
package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName
import dev.lanvafen.location.model.GeozoneTarget

/**
 * Site as the server sends it. JSON names match CreateGeozoneRequest. Anchors may come as null.
 */
data class GeozoneDto(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("radius_meters") val radiusMeters: Float,
    @SerializedName("bssid_anchors") val bssidAnchors: List<String>?
) {
    /**
     * Copies every field one to one, except that a null bssidAnchors becomes an empty list, so
     * GeozoneTarget never receives null anchors.
     */
    fun toGeozoneTarget(): GeozoneTarget = GeozoneTarget(
        id = id,
        name = name,
        latitude = latitude,
        longitude = longitude,
        radiusMeters = radiusMeters,
        bssidAnchors = bssidAnchors ?: emptyList()
    )
}

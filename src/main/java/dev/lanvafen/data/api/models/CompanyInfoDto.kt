/*
 * Company record that Gson fills from snake_case JSON keys through SerializedName.
 */
package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Id, name, tier and frozen flag are declared non-null, while expiry, limits, counts and creation
 * time are nullable and stay null when the JSON omits them.
 */
data class CompanyInfoDto(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("subscription_tier") val subscriptionTier: String,
    @SerializedName("expires_at") val expiresAt: String?,
    @SerializedName("is_frozen") val isFrozen: Boolean,
    @SerializedName("max_workers") val maxWorkers: Int?,
    @SerializedName("max_geozones") val maxGeozones: Int?,
    @SerializedName("workers_count") val workersCount: Int?,
    @SerializedName("geozones_count") val geozonesCount: Int?,
    @SerializedName("created_at") val createdAt: String?,
)

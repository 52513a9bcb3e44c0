/*
 * Maps one user record from JSON, keeping role and company id as plain strings, with optional
 * manager permissions.
 */
package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Login defaults to an empty string, and email and permissions default to null; first and last
 * names are nullable but have no defaults.
 */
data class UserDto(
    @SerializedName("id") val id: String,
    @SerializedName("login") val login: String = "",
    @SerializedName("email") val email: String? = null,
    @SerializedName("first_name") val firstName: String?,
    @SerializedName("last_name") val lastName: String?,
    @SerializedName("role") val role: String,
    @SerializedName("company_id") val companyId: String,
    @SerializedName("is_active") val isActive: Boolean,
    @SerializedName("permissions") val permissions: ManagerPermissionsDto? = null
)

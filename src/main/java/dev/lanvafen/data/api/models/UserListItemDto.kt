/*
 * Describes one user row in a users list as Gson reads it from JSON, mapping snake_case keys to
 * camelCase properties; permissions nest a ManagerPermissionsDto and createdAt stays an unparsed
 * string.
 */
package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

data class UserListItemDto(
    @SerializedName("id") val id: String,
    @SerializedName("login") val login: String,
    @SerializedName("email") val email: String? = null,
    @SerializedName("first_name") val firstName: String?,
    @SerializedName("last_name") val lastName: String?,
    @SerializedName("role") val role: String,
    @SerializedName("is_active") val isActive: Boolean,
    @SerializedName("permissions") val permissions: ManagerPermissionsDto?,
    @SerializedName("company_id") val companyId: String?,
    @SerializedName("created_at") val createdAt: String?
)

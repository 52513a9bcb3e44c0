/*
 * Holds a reduced user record of id, login, names and role, read by Gson from snake_case JSON
 * keys.
 */
package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

data class UserSummaryDto(
    @SerializedName("id") val id: String,
    @SerializedName("login") val login: String,
    @SerializedName("first_name") val firstName: String?,
    @SerializedName("last_name") val lastName: String?,
    @SerializedName("role") val role: String
)

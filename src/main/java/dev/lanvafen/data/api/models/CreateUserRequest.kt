/*
 * User creation body with login and password, where first and last names may be null.
 */
package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * The role defaults to WORKER when the caller passes none.
 */
data class CreateUserRequest(
    @SerializedName("login") val login: String,
    @SerializedName("password") val password: String,
    @SerializedName("first_name") val firstName: String?,
    @SerializedName("last_name") val lastName: String?,
    @SerializedName("role") val role: String = "WORKER",
)

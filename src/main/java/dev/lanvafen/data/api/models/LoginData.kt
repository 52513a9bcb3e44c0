package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Data of a successful login: the bearer token and the signed-in user.
 */
data class LoginData(
    @SerializedName("token") val token: String,
    @SerializedName("user") val user: UserDto
)

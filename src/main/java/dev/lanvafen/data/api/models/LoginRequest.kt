package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Body of auth/login.
 */
data class LoginRequest(
    @SerializedName("login") val login: String,
    @SerializedName("password") val password: String
)

/*
 * Login response envelope with a success flag, LoginData (token and user), and an error.
 */
package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: LoginData?,
    @SerializedName("error") val error: ApiError?
)

/*
 * Creation reply: a success flag, the new user as a nullable list-item record, and a nullable
 * error.
 */
package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

data class CreateUserResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: UserListItemDto?,
    @SerializedName("error") val error: ApiError?,
)

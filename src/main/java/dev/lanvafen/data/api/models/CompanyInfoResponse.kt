/*
 * Reply envelope pairing a success flag with nullable company data and a nullable error.
 */
package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

data class CompanyInfoResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: CompanyInfoDto?,
    @SerializedName("error") val error: ApiError?,
)

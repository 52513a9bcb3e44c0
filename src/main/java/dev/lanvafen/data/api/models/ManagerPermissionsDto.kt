package dev.lanvafen.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Manager rights. A missing key gives false.
 */
data class ManagerPermissionsDto(
    @SerializedName("can_manage_geozones") val canManageGeozones: Boolean,
    @SerializedName("can_create_workers") val canCreateWorkers: Boolean,
    @SerializedName("can_deactivate_workers") val canDeactivateWorkers: Boolean,
    @SerializedName("can_view_reports") val canViewReports: Boolean
)

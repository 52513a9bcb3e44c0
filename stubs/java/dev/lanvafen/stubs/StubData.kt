// Stand-in for the LanvaFen backend server, which can't be had here: the records it keeps in memory.
// The seed file (backend-seed.json) is read into these classes with snake_case JSON names.
// Every parameter has a default, so Gson uses the no-arg constructor and absent keys keep their defaults.
package dev.lanvafen.stubs

import dev.lanvafen.data.api.models.ManagerPermissionsDto

data class StubCompany(
    val id: String = "",
    var name: String = "",
    var subscriptionTier: String = "BASIC",
    var expiresAt: String? = null,
    var isFrozen: Boolean = false,
    var maxWorkers: Int? = null,
    var maxGeozones: Int? = null,
    val createdAt: String? = null,
)

data class StubUser(
    val id: String = "",
    val companyId: String = "",
    val login: String = "",
    val password: String = "",
    val email: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val role: String = "WORKER",
    var isActive: Boolean = true,
    val permissions: ManagerPermissionsDto? = null,
    val geozoneIds: MutableList<String> = mutableListOf(),
    val createdAt: String? = null,
)

data class StubGeozone(
    val id: String = "",
    val companyId: String = "",
    val name: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radiusMeters: Float = 0f,
    val bssidAnchors: List<String> = emptyList(),
)

data class StubTimeLog(
    val id: String,
    val userId: String,
    val geozoneId: String,
    val startTime: String,
    val latitude: Double?,
    val longitude: Double?,
    val accuracy: Float?,
    val bssid: String?,
    val deviceInfo: Map<String, Any>?,
    var endTime: String? = null,
    var totalHours: Double? = null,
    var status: String = "ACTIVE",
    var endLatitude: Double? = null,
    var endLongitude: Double? = null,
    var endBssid: String? = null,
)

data class StubEvent(
    val id: String,
    val userId: String,
    val timeLogId: String?,
    val type: String?,
    val description: String?,
    val latitude: Double?,
    val longitude: Double?,
    val details: Map<String, Any>?,
    val offline: Boolean,
    val createdAt: String?,
)

data class StubBroadcast(
    val id: String = "",
    val companyId: String = "",
    val title: String? = null,
    val message: String = "",
    val createdAt: String? = null,
)

data class StubExplanation(
    val id: String,
    val userId: String,
    val timeLogId: String,
    val title: String,
    val comment: String,
    val fileName: String?,
    val fileSize: Long?,
    val createdAt: String,
)

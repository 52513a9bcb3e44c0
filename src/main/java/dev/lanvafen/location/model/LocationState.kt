package dev.lanvafen.location.model

import android.location.Location

/**
 * Sealed-интерфейс состояний для локационного контроллера.
 */
sealed interface LocationState {

    /** Состояние покоя */
    data object Idle : LocationState

    /** Отслеживание позиции относительно ближайшей геозоны */
    data class Tracking(
        val location: Location,
        val distanceToNearestMeters: Float,
        val nearestGeozone: GeozoneTarget?,
        val isInsideZone: Boolean,
        val isPowerSavingGeofenceActive: Boolean
    ) : LocationState

    /** GPS таймаут */
    data class GpsTimeout(
        val message: String = "Низкая точность GPS / Спутники не найдены"
    ) : LocationState

    /** Нет разрешений на локацию */
    data class PermissionRequired(val permissions: List<String>) : LocationState

    /** Геолокация выключена */
    data object LocationDisabled : LocationState

    /** Глобальная ошибка */
    data class Error(val message: String) : LocationState
    
    /** Обнаружена Mock Location (Фейковый GPS) */
    data class SpoofDetected(
        val location: Location,
        val reason: String,
        val detectedAt: Long = System.currentTimeMillis()
    ) : LocationState
}

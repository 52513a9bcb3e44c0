package dev.lanvafen.location.model

/**
 * GeozoneTarget - описывает целевую геозону с опциональными BSSID-якорями.
 */
data class GeozoneTarget(
    val id: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Float,
    /** Список BSSID (MAC-адресов) роутеров, привязанных к зоне */
    val bssidAnchors: List<String> = emptyList()
)

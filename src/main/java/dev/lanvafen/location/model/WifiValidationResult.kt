package dev.lanvafen.location.model

/**
 * WifiValidationResult - результат WiFi-валидации геозоны.
 */
data class WifiValidationResult(
    val isMatched: Boolean,
    val connectedBssid: String?,
    val matchedAnchor: String?,
    val scannedBssids: List<String> = emptyList(),
    val reason: String? = null
)

/*
 * Carries one presence check's outcome: distance, radius and BSSID results, spoofing flag and
 * reason code.
 */
package dev.lanvafen.location

data class PresenceValidationResult(
    val isVerified: Boolean,
    val distanceMeters: Double,
    val isWithinRadius: Boolean,
    val isBssidMatched: Boolean,
    val matchedBssid: String? = null,
    val isSpoofed: Boolean = false,
    val reason: String? = null
)

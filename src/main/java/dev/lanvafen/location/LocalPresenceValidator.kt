package dev.lanvafen.location

import dev.lanvafen.location.model.GeozoneTarget
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object LocalPresenceValidator {

    /**
     * Mean Earth radius, so every distance returned here is in meters.
     */
    private const val EARTH_RADIUS_METERS = 6371000.0

    /**
     * Calculates the Great-Circle Distance between two coordinate points
     * on the surface of the Earth using the Haversine formula.
     */
    fun calculateHaversineDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)

        val originLatRad = Math.toRadians(lat1)
        val targetLatRad = Math.toRadians(lat2)

        // Haversine term of the central angle, between 0 and 1. Example: one degree of latitude
        // apart on the same meridian gives about 111,195 m.
        val a = sin(dLat / 2).pow(2) +
                sin(dLon / 2).pow(2) * cos(originLatRad) * cos(targetLatRad)

        val c = 2 * asin(sqrt(a))
        return EARTH_RADIUS_METERS * c
    }

    /**
     * Normalizes a MAC address string to standard lowercase colon format
     * e.g. "AA-BB-CC-DD-EE-FF" or "aabb.ccdd.eeff" -> "aa:bb:cc:dd:ee:ff".
     */
    fun normalizeBssid(bssid: String?): String {
        // Returns "" for null, blank or anything that does not reduce to exactly 12 hex digits.
        // Callers treat "" as "no usable BSSID".
        if (bssid.isNullOrBlank()) return ""
        val clean = bssid.replace(Regex("[^0-9a-fA-F]"), "").lowercase()
        if (clean.length != 12) return ""
        return clean.chunked(2).joinToString(":")
    }

    /**
     * Checks if a candidate BSSID matches any valid BSSID anchor in the configuration.
     */
    fun matchesBssidAnchor(candidateBssid: String?, anchors: List<String>): String? {
        val normalizedCandidate = normalizeBssid(candidateBssid)
        // An unusable candidate returns before the loop, so it cannot be compared against anchors.
        if (normalizedCandidate.isEmpty()) return null

        for (anchor in anchors) {
            val normalizedAnchor = normalizeBssid(anchor)
            // Malformed anchors also normalize to "", so this check keeps two invalid strings from
            // matching each other.
            if (normalizedAnchor.isNotEmpty() && normalizedAnchor == normalizedCandidate) {
                // Returns the anchor as written in the configuration, not its normalized form.
                return anchor
            }
        }
        return null
    }

    /**
     * Executes the dual-factor verification (GPS radius + BSSID matching).
     *
     * @param geozone Configured anchor geozone
     * @param latitude Current physical device latitude
     * @param longitude Current physical device longitude
     * @param bssid Active connected or nearby Wi-Fi BSSID
     * @param isMock Mock provider location flag
     */
    fun validatePresence(
        geozone: GeozoneTarget,
        latitude: Double?,
        longitude: Double?,
        bssid: String?,
        isMock: Boolean
    ): PresenceValidationResult {
        // 1. Hard security gate for GPS spoofing
        if (isMock) {
            // A mock location rejects the check even when the BSSID would match.
            return PresenceValidationResult(
                isVerified = false,
                distanceMeters = Double.MAX_VALUE,
                isWithinRadius = false,
                isBssidMatched = false,
                isSpoofed = true,
                reason = "GPS_MOCK_PROVIDER_DETECTED"
            )
        }

        // 2. Distance check
        var distance = Double.MAX_VALUE
        // Without coordinates, the distance stays Double.MAX_VALUE and the radius check fails. A
        // BSSID match can still verify presence.
        var isWithinRadius = false
        if (latitude != null && longitude != null) {
            distance = calculateHaversineDistance(latitude, longitude, geozone.latitude, geozone.longitude)
            // Inclusive: a point exactly on the radius counts as inside.
            isWithinRadius = distance <= geozone.radiusMeters
        }

        // 3. BSSID anchor check
        val matchedAnchor = matchesBssidAnchor(bssid, geozone.bssidAnchors)
        val isBssidMatched = matchedAnchor != null

        // 4. Fusion validation
        val isVerified = isWithinRadius || isBssidMatched

        val reason = when {
            isVerified -> "PRESENCE_VERIFIED"
            // Reached only when not verified, so missing coordinates are reported only alongside
            // an unmatched BSSID.
            latitude == null || longitude == null -> "COORDINATES_MISSING_AND_BSSID_UNMATCHED"
            else -> "OUTSIDE_GEOZONE_AND_BSSID_UNMATCHED"
        }

        return PresenceValidationResult(
            isVerified = isVerified,
            distanceMeters = distance,
            isWithinRadius = isWithinRadius,
            isBssidMatched = isBssidMatched,
            matchedBssid = matchedAnchor,
            isSpoofed = false,
            reason = reason
        )
    }
}

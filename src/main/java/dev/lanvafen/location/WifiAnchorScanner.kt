/*
 * Decides whether the device is near a configured Wi-Fi anchor by comparing BSSIDs reported by
 * Android against configured anchor strings. validateAgainstAnchors checks the anchors and
 * permissions, then tries the connected BSSID from getConnectedBssid, then walks the cached scan
 * results, stopping at the first match. Every comparison goes through normalizeBssid, so
 * separators and letter case do not affect matching. The system services are fetched lazily and
 * shared by all calls on one instance.
 */
package dev.lanvafen.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import dev.lanvafen.location.model.WifiValidationResult

/**
 * Captures nearby Wi-Fi BSSIDs using Android system Wi-Fi Manager APIs.
 * Requires ACCESS_FINE_LOCATION and ACCESS_WIFI_STATE permissions.
 */
class WifiAnchorScanner(private val context: Context) {

    companion object {
        private const val TAG = "LanvaFenLocation"
    }

    /**
     * Resolved on first use from the application context; if the service is unavailable it stays
     * null, isWifiEnabled reports false and the scan sees an empty list.
     */
    private val wifiManager: WifiManager? by lazy {
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    }

    private val connectivityManager: ConnectivityManager? by lazy {
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    fun isWifiEnabled(): Boolean {
        return wifiManager?.isWifiEnabled == true
    }

    /**
     * Counts as enabled when either the GPS or the network provider is on; a missing
     * LocationManager counts as off.
     */
    fun isLocationServiceEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
               locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Normalizes a MAC address string to standard lowercase colon format
     * e.g. "AA-BB-CC-DD-EE-FF" or "aabb.ccdd.eeff" -> "aa:bb:cc:dd:ee:ff".
     */
    fun normalizeBssid(bssid: String?): String {
        if (bssid.isNullOrBlank()) return ""
        // Every non-hex character is dropped, so "AA-BB-CC-DD-EE-FF" keeps 12 digits and becomes
        // "aa:bb:cc:dd:ee:ff", while "aa:bb:cc" keeps 6 and yields the empty string, which callers
        // treat as no match.
        val clean = bssid.replace(Regex("[^0-9a-fA-F]"), "").lowercase()
        if (clean.length != 12) return ""
        return clean.chunked(2).joinToString(":")
    }

    /**
     * Rejects null, blank and placeholder values, compared in trimmed lowercase form; other
     * malformed strings pass here and fail later in normalizeBssid.
     */
    private fun isValidBssid(bssid: String?): Boolean {
        if (bssid.isNullOrBlank()) return false
        val clean = bssid.trim().lowercase()
        // Redacted or dummy BSSID addresses
        if (clean == "02:00:00:00:00:00" || clean == "00:00:00:00:00:00" || clean == "<unknown ssid>") {
            return false
        }
        return true
    }

    /**
     * Checks if a given BSSID string is present in a list of configured anchor BSSIDs.
     */
    fun matchesAnyAnchor(bssid: String, anchors: List<String>): String? {
        // The anchor is returned as configured, not normalized; anchors that fail to normalize are
        // skipped, and among duplicates the first in list order wins.
        val normalizedCandidate = normalizeBssid(bssid)
        if (normalizedCandidate.isBlank()) return null

        for (anchor in anchors) {
            val normalizedAnchor = normalizeBssid(anchor)
            if (normalizedAnchor.isNotEmpty() && normalizedAnchor == normalizedCandidate) {
                return anchor
            }
        }
        return null
    }

    /**
     * Scans nearby Wi-Fi networks and cross-references BSSIDs against configured anchors.
     */
    fun validateAgainstAnchors(anchors: List<String>): WifiValidationResult {
        // An empty anchor list ends the check before permissions or system services are touched.
        if (anchors.isEmpty()) {
            return WifiValidationResult(false, null, null, reason = "NO_ANCHORS_DEFINED")
        }

        val fineLocationGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val wifiStateGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_WIFI_STATE
        ) == PackageManager.PERMISSION_GRANTED

        if (!fineLocationGranted || !wifiStateGranted) {
            Log.w(TAG, "Wi-Fi BSSID scan: missing permissions (fine=${fineLocationGranted}, wifiState=$wifiStateGranted)")
            return WifiValidationResult(false, null, null, reason = "MISSING_FINE_LOCATION_OR_WIFI_PERMISSIONS")
        }

        // Disabled location services only produce a warning; the redacted connected BSSID is then
        // dropped by isValidBssid.
        if (!isLocationServiceEnabled()) {
            Log.w(TAG, "Wi-Fi BSSID scan: system location services are OFF (BSSID will be redacted by OS to 02:00:00:00:00:00)")
        }

        val connectedBssid = getConnectedBssid()
        Log.d(TAG, "Resolved connected BSSID: '$connectedBssid' (Wi-Fi enabled: ${isWifiEnabled()})")

        // The connected network is tried first, so it wins even when a scanned network would also
        // match.
        if (!connectedBssid.isNullOrBlank()) {
            val connectedAnchor = matchesAnyAnchor(connectedBssid, anchors)
            if (connectedAnchor != null) {
                Log.i(TAG, "Connected BSSID '$connectedBssid' matches anchor '$connectedAnchor'")
                return WifiValidationResult(
                    isMatched = true,
                    connectedBssid = connectedBssid,
                    matchedAnchor = connectedAnchor,
                    reason = "CONNECTED_BSSID_ANCHOR_MATCH"
                )
            }
        }

        // Reads the results the system already holds; no new scan is requested here.
        val surroundingBssids = mutableListOf<String>()
        try {
            val scanPublicResults = wifiManager?.scanResults ?: emptyList()
            for (result in scanPublicResults) {
                val bssid = result.BSSID
                if (isValidBssid(bssid)) {
                    // On a match, scannedBssids holds only the valid BSSIDs seen up to and
                    // including the matching one.
                    surroundingBssids.add(bssid)
                    val surroundingAnchor = matchesAnyAnchor(bssid, anchors)
                    if (surroundingAnchor != null) {
                        Log.i(TAG, "Surrounding BSSID '$bssid' matches anchor '$surroundingAnchor'")
                        return WifiValidationResult(
                            isMatched = true,
                            connectedBssid = connectedBssid,
                            matchedAnchor = surroundingAnchor,
                            scannedBssids = surroundingBssids,
                            reason = "SURROUNDING_BSSID_ANCHOR_MATCH"
                        )
                    }
                }
            }
        } catch (e: SecurityException) {
            // The check ends unmatched but keeps the connected BSSID and puts the exception
            // message in the reason.
            Log.e(TAG, "Wi-Fi scan failed: ${e.message}")
            return WifiValidationResult(false, connectedBssid, null, reason = "WIFI_SCAN_SECURITY_EXCEPTION: ${e.message}")
        }

        // With no match, the result carries every valid scanned BSSID.
        return WifiValidationResult(false, connectedBssid, null, surroundingBssids, "NO_MATCHING_BSSID_ANCHOR_FOUND")
    }

    /**
     * Returns the BSSID as reported, not normalized, or null when no valid value is found or any
     * exception is thrown.
     */
    fun getConnectedBssid(): String? {
        var bssid: String? = null

        try {
            // 1. Try NetworkCapabilities TransportInfo (Android 12+ / API 31+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and later, the BSSID comes from the active network's transport info;
                // it stays null when that info is not a WifiInfo.
                val network = connectivityManager?.activeNetwork
                if (network != null) {
                    val caps = connectivityManager?.getNetworkCapabilities(network)
                    val transportInfo = caps?.transportInfo
                    bssid = (transportInfo as? WifiInfo)?.bssid
                }
            }

            // Check if redacted
            if (!isValidBssid(bssid)) {
                // Used on older releases, or when the first source gave a null or placeholder
                // value.
                @Suppress("DEPRECATION")
                bssid = wifiManager?.connectionInfo?.bssid
            }

            // Return the bssid if valid, otherwise null
            return if (isValidBssid(bssid)) bssid else null
        } catch (e: Exception) {
            Log.w(TAG, "getConnectedBssid failed: ${e.message}")
            return null
        }
    }
}

/*
 * Renders a scrollable column with one bordered card for each zone in availableGeozones and lets
 * the user pick one. For each card it works out whether that zone is selected, how far it is from
 * the current location and whether the connected BSSID matches it. It then passes these values to
 * GeozoneItemContent for drawing. All inputs and outputs are MutableState objects shared with the
 * caller, so the list recomposes when any of them changes. Tapping a card goes through
 * selectGeozone, which writes the choice back into that shared state.
 */
package dev.lanvafen.ui.shift

import android.location.Location
import android.util.Log

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.lanvafen.location.LocalPresenceValidator
import dev.lanvafen.location.model.GeozoneTarget

import java.util.Locale

class GeozoneListContent(
    private val availableGeozones: MutableState<List<GeozoneTarget>>,
    private val selectedGeozone: MutableState<GeozoneTarget?>,
    private val currentLocation: MutableState<Location?>,
    private val connectedBssid: MutableState<String?>,
    private val hasUserManuallySelected: MutableState<Boolean>,
    private val showGeozoneDialog: MutableState<Boolean>
) {
    @Composable
    fun GeozoneListContent() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            availableGeozones.value.forEach { gz ->
                val isSelected = gz.id == selectedGeozone.value?.id
                val loc = currentLocation.value
                // Distance is null whenever no location is known, which later leaves the distance
                // text null too.
                val distMeters = if (loc != null) LocalPresenceValidator.calculateHaversineDistance(
                    loc.latitude, loc.longitude, gz.latitude, gz.longitude
                ) else null
                
                // Zone counts as Wi-Fi matched when the connected BSSID is one of its anchors
                val isWifiMatched = !connectedBssid.value.isNullOrBlank() &&
                    LocalPresenceValidator.matchesBssidAnchor(connectedBssid.value, gz.bssidAnchors) != null

                // Example: 950.7 gives "950 м" because toInt truncates, and 1234.0 gives "1.2 км";
                // Locale.US keeps a dot as the decimal separator.
                val distText = when {
                    distMeters == null -> null
                    distMeters < 1000 -> "${distMeters.toInt()} м"
                    else -> String.format(Locale.US, "%.1f км", distMeters / 1000)
                }

                Surface(
                    onClick = remember(gz) {
                        {
                            selectGeozone(gz)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface,
                    border = BorderStroke(
                        1.dp,
                        if (isSelected) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)
                    )
                ) {
                    GeozoneItemContent(
                        isSelected = isSelected,
                        gz = gz,
                        isWifiMatched = isWifiMatched,
                        distText = distText,
                        distMeters = distMeters
                    )
                }
            }
        }
    }

    private fun selectGeozone(gz: GeozoneTarget) {
        // Besides storing the choice, the same click records that the user made it and hides the
        // dialog.
        selectedGeozone.value = gz
        hasUserManuallySelected.value = true
        showGeozoneDialog.value = false
        Log.i("LanvaFenLocation", "User selected geozone: ${gz.name}")
    }
}

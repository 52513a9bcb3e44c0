/*
 * Renders the inner row of the shift start/stop button from the shift, presence and GPS state it
 * was constructed with. The caller passes an instance to a button as its RowScope content. Each
 * composition then picks one icon and one label from two separate priority chains. Those chains
 * are ordered differently, so the icon and the label can come from different conditions.
 */
package dev.lanvafen.ui.shift

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lanvafen.location.PresenceValidationResult
import dev.lanvafen.location.model.GeozoneTarget
import dev.lanvafen.ui.theme.textPrimary

/**
 * Row content for the shift button, invoked with the button's RowScope from its content lambda. The MutableState
 * values are read during composition, so changes to them redraw the button.
 */
internal class ShiftTrackingButtonContent(
    private val isShiftActive: Boolean,
    private val presenceResult: PresenceValidationResult,
    private val isGpsOff: Boolean,
    private val isActionUnlocked: Boolean,
    private val isOperating: MutableState<Boolean>,
    private val isGpsTimeout: MutableState<Boolean>,
    private val selectedGeozone: MutableState<GeozoneTarget?>,
    private val isGeozonesLoading: MutableState<Boolean>,
    private val isLocating: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(receiver: RowScope) {
        with(receiver) {
            // While an operation runs, a 22 dp spinner replaces both the icon and the label, so
            // none of the state below is consulted.
            if (isOperating.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = textPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                // The first matching case wins. An active shift always shows Stop, and verified
                // presence shows PlayArrow even if GPS is off or spoofing is flagged.
                val buttonIcon = when {
                    isShiftActive -> Icons.Default.Stop
                    presenceResult.isVerified -> Icons.Default.PlayArrow
                    isGpsOff -> Icons.Default.Warning
                    presenceResult.isSpoofed -> Icons.Default.Warning
                    // A GPS timeout turns into a retry only when the BSSID did not match; with a
                    // match it falls through to the unlock check.
                    isGpsTimeout.value && !presenceResult.isBssidMatched -> Icons.Default.Refresh
                    !isActionUnlocked -> Icons.Default.Warning
                    else -> Icons.Default.PlayArrow
                }
                // Spoofing is checked first here but not in the icon chain, so an active shift
                // with spoofed presence shows the Stop icon beside the spoofing label.
                val buttonText = when {
                    presenceResult.isSpoofed -> "Подмена GPS запрещена"
                    isShiftActive -> "Завершить смену"
                    isGpsOff -> "Геолокация (GPS) выключена"
                    // A missing geozone outranks verification, so the label reports loading or no
                    // assigned object before offering to start.
                    selectedGeozone.value == null -> if (isGeozonesLoading.value) {
                        "Загрузка объектов..."
                    } else {
                        "Объект не назначен"
                    }
                    presenceResult.isVerified -> "Начать смену"
                    isGpsTimeout.value && !presenceResult.isBssidMatched -> "Повторить поиск GPS"
                    // A distance of Double.MAX_VALUE skips this branch, so no number is shown;
                    // otherwise toInt truncates, for example 152.9 becomes 152.
                    !presenceResult.isWithinRadius && presenceResult.distanceMeters < Double.MAX_VALUE ->
                        "Вне зоны объекта (${presenceResult.distanceMeters.toInt()} м)"
                    isLocating.value -> "Поиск координат..."
                    else -> "Вне зоны объекта"
                }

                Icon(
                    imageVector = buttonIcon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text(text = buttonText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

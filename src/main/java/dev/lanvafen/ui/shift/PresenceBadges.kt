/*
 * Two small badges for the presence card, one for the Wi-Fi match and one for the geozone radius.
 * Each is green when its check passes and uses the muted variant colour otherwise, with the same
 * padding and text size.
 */
package dev.lanvafen.ui.shift

import android.location.Location
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lanvafen.location.PresenceValidationResult
import dev.lanvafen.ui.theme.EmeraldGreen

// Бейдж Wi-Fi в карточке присутствия.
@Composable
internal fun WifiStatus(isWifiMatched: Boolean, wifiText: String) {
    // wifiText is shown as given after the prefix; only isWifiMatched picks the colour, so the
    // text and the colour can disagree if the caller passes mismatched values.
    Text(
        text = "Wi-Fi: $wifiText",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        color = if (isWifiMatched) EmeraldGreen else MaterialTheme.colorScheme.onSurfaceVariant
    )
}

// Бейдж геозоны: внутри радиуса или нет, с точностью текущей координаты.
@Composable
internal fun LocationRadiusStatus(presenceResult: PresenceValidationResult, currentLocation: State<Location?>) {
    // The suffix is empty when there is no fix yet or the fix reports no accuracy; otherwise the
    // metres are truncated, so 12.7 becomes " ±12 м". Reading currentLocation.value here makes the
    // badge recompose when the location state changes.
    val accuracy = currentLocation.value?.let { if (it.hasAccuracy()) " ±${it.accuracy.toInt()} м" else "" } ?: ""
    Text(
        text = (if (presenceResult.isWithinRadius) "В радиусе зоны" else "Вне радиуса") + accuracy,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        color = if (presenceResult.isWithinRadius) EmeraldGreen else MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/*
 * Renders a presence-status card for a shift screen from several Compose State holders, one
 * presence validation result and a Wi-Fi scanner. The class implements the composable function
 * type, so an instance can be passed wherever a `@Composable () -> Unit` slot is expected, and
 * calling it draws the card. Each State is read through `.value` inside invoke, so changes to
 * those holders cause recomposition. `presenceResult` is a plain constructor value rather than a
 * State. The title, the dot colour and the subtitle are each picked by an ordered `when`, in which
 * spoofing is checked before everything else.
 */
package dev.lanvafen.ui.shift

import android.location.Location
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lanvafen.location.PresenceValidationResult
import dev.lanvafen.location.WifiAnchorScanner
import dev.lanvafen.location.model.GeozoneTarget
import dev.lanvafen.ui.theme.BlueAccent
import dev.lanvafen.ui.theme.DestructiveRed
import dev.lanvafen.ui.theme.EmeraldGreen
import dev.lanvafen.ui.theme.warningAmber

/**
 * Карточка статуса присутствия на объекте.
 * Отображает лампочку-индикатор, заголовок и пояснение статуса с учётом текущего
 * состояния (подмена координат, GPS, загрузка, Wi-Fi / радиус) и два
 * компактных бейджа внизу — Wi-Fi и геозона.
 */
internal class ShiftTrackingPresenceContent(
    private val selectedGeozone: State<GeozoneTarget?>,
    private val isGeozonesLoading: State<Boolean>,
    private val isLocationDisabled: State<Boolean>,
    private val isLocating: State<Boolean>,
    private val isGpsTimeout: State<Boolean>,
    private val presenceResult: PresenceValidationResult,
    private val currentLocation: State<Location?>,
    private val connectedBssid: State<String?>,
    private val wifiScanner: WifiAnchorScanner,
) : @Composable () -> Unit {

    /**
     * Draws one column: a status row made of the dot and the title, a subtitle, then a row holding
     * a Wi-Fi badge and an optional radius badge.
     */
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // ── Строка статуса: лампочка + заголовок ────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The first matching branch wins, so a result that is both spoofed and verified
                // shows red, not green. A disabled location service and a GPS timeout share the
                // amber colour, and the fallback is a dimmed onSurfaceVariant at 40% alpha.
                val dotColor = when {
                    presenceResult.isSpoofed  -> DestructiveRed
                    presenceResult.isVerified -> EmeraldGreen
                    isLocationDisabled.value || isGpsTimeout.value -> warningAmber
                    isLocating.value          -> BlueAccent
                    else                      -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                }

                // Небольшая лампочка-индикатор
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .background(color = dotColor, shape = CircleShape),
                )

                // Horizontal gap between the dot and the title.
                Spacer(modifier = Modifier.width(10.dp))

                // Текст статуса
                val statusTitle = when {
                    presenceResult.isSpoofed  -> "Подмена координат"
                    // This check comes before isVerified, so without a selected geozone the title
                    // never reads as verified. The loading flag only chooses between two texts:
                    // with no geozone and loading true the title is "Загрузка...", and with
                    // loading false it is "Объект не выбран".
                    selectedGeozone.value == null -> if (isGeozonesLoading.value) "Загрузка..." else "Объект не выбран"
                    // The safe call is still needed even though the branch above excludes null,
                    // because `State.value` is not smart-cast between separate reads.
                    presenceResult.isVerified -> "Вы на объекте: ${selectedGeozone.value?.name}"
                    isLocationDisabled.value  -> "Геолокация отключена"
                    isGpsTimeout.value        -> "Низкая точность GPS"
                    isLocating.value          -> "Поиск координат..."
                    else                      -> "Вне зоны объекта"
                }

                // The title colour follows the dot's order, with one exception: the locating state
                // falls through to onSurface here instead of using blue.
                Text(
                    text       = statusTitle,
                    color      = when {
                        presenceResult.isSpoofed  -> DestructiveRed
                        presenceResult.isVerified -> EmeraldGreen
                        isLocationDisabled.value || isGpsTimeout.value -> warningAmber
                        else                      -> MaterialTheme.colorScheme.onSurface
                    },
                    fontSize   = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            // ── Вспомогательное описание ────────────────────────────────────
            val statusSubtitle = when {
                // The subtitle uses the same precedence as the title: spoofing first, then no
                // geozone, then the verified cases.
                presenceResult.isSpoofed  -> "Использование фиктивных локаций запрещено политикой безопасности."
                selectedGeozone.value == null -> "Выберите объект работы для начала смены."
                // When the presence check is verified, a matched BSSID produces the network
                // wording. A verified result without a BSSID match produces the GPS wording on the
                // next branch.
                presenceResult.isVerified && presenceResult.isBssidMatched ->
                    "Подтверждено: устройство подключено к рабочей сети."
                presenceResult.isVerified ->
                    "Подтверждено по GPS: вы находитесь в пределах рабочей зоны."
                isLocationDisabled.value  ->
                    "Службы геолокации выключены. Включите GPS для подтверждения присутствия."
                isGpsTimeout.value        ->
                    "Спутники GPS не найдены. Подключитесь к рабочей сети Wi-Fi или выйдите на открытое пространство."
                isLocating.value          ->
                    "Определение местоположения по спутникам GPS..."
                // The distance is shown only when the user is outside the radius and
                // distanceMeters is below Double.MAX_VALUE; otherwise the generic hint on the else
                // branch is used. Both numbers are cut to whole metres with toInt, so 340.7 and
                // 200.0 render as "340 м (радиус зоны 200 м)".
                !presenceResult.isWithinRadius && presenceResult.distanceMeters < Double.MAX_VALUE ->
                    "Расстояние до объекта: ${presenceResult.distanceMeters.toInt()} м (радиус зоны ${selectedGeozone.value?.radiusMeters?.toInt()} м)."
                else -> "Подключитесь к рабочей сети Wi-Fi объекта или подойдите ближе к зоне."
            }

            Text(
                text       = statusSubtitle,
                color      = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize   = 13.sp,
                lineHeight = 18.sp,
            )

            // Spacing between the subtitle and the badge row.
            Spacer(modifier = Modifier.height(14.dp))

            // ── Нижняя строка: компактные бейджи Wi-Fi + геозона ────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Бейдж Wi-Fi
                val isWifiMatched = presenceResult.isBssidMatched
                // A BSSID match takes priority over the adapter check, so the badge reads "Рабочая
                // сеть" whenever the result is matched. Otherwise a disabled adapter is reported
                // before a connection is looked for, and any non-null BSSID counts as connected.
                val wifiText = when {
                    isWifiMatched                   -> "Рабочая сеть"
                    !wifiScanner.isWifiEnabled()     -> "Wi-Fi выключен"
                    connectedBssid.value != null     -> "Сеть подключена"
                    else                            -> "Wi-Fi не подключен"
                }

                // The badge is tinted green with a half-opaque green border only when matched;
                // otherwise it uses the plain surface colour with a faint outline.
                Surface(
                    shape  = RoundedCornerShape(6.dp),
                    color  = if (isWifiMatched) EmeraldGreen.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, if (isWifiMatched) EmeraldGreen.copy(alpha = 0.5f) else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)),
                ) {
                    // The badge content receives the match flag and the text chosen above.
                    WifiStatus(
                        isWifiMatched = isWifiMatched,
                        wifiText      = wifiText,
                    )
                }

                // Бейдж радиуса (если координаты доступны)
                currentLocation.value?.let {
                    // The radius badge is added only while a location is known. The lambda's
                    // location value is not used; the whole State is handed to the content below.
                    // Its tint follows isWithinRadius in the same way the Wi-Fi badge follows the
                    // BSSID match.
                    Surface(
                        shape  = RoundedCornerShape(6.dp),
                        color  = if (presenceResult.isWithinRadius) EmeraldGreen.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface,
                        border = BorderStroke(1.dp,
                            if (presenceResult.isWithinRadius) EmeraldGreen.copy(alpha = 0.5f)
                            else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
                        ),
                    ) {
                        // Receives the result and the location State so it can read the current
                        // value itself.
                        LocationRadiusStatus(presenceResult, currentLocation)
                    }
                }
            }
        }
    }
}

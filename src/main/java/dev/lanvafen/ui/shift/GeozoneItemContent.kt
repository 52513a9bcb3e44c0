/*
 * Draws one row of the object-picker list. It shows the object's name, bold and in the primary
 * colour when selected, then its radius and a work-network label when the Wi-Fi matched. On the
 * right it can show a distance. The caller passes both a formatted distance and the raw metres:
 * the text decides whether the distance appears at all, and the metres only decide its colour.
 */
package dev.lanvafen.ui.shift

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lanvafen.location.model.GeozoneTarget
import dev.lanvafen.ui.theme.EmeraldGreen

/**
 * Строка объекта в диалоге выбора: название, радиус, метка рабочей сети и расстояние.
 * Расстояние зелёное, когда точка внутри радиуса объекта.
 */
@Composable
internal fun GeozoneItemContent(
    isSelected: Boolean,
    gz: GeozoneTarget,
    isWifiMatched: Boolean,
    distText: String?,
    distMeters: Double?
) {
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = gz.name,
                fontSize = 14.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
            )
            // toInt() truncates toward zero, so a radius of 149.9 m reads as "Радиус 149 м".
            Text("Радиус ${gz.radiusMeters.toInt()} м", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (isWifiMatched) Text("Рабочая сеть", fontSize = 11.sp, color = EmeraldGreen, fontWeight = FontWeight.Medium)
        }
        if (distText != null) {
            // The edge counts as inside, so 150.0 m against a 150 m radius is green. When
            // distMeters is null the distance still shows if distText is set, but it stays in the
            // muted colour.
            val inside = distMeters != null && distMeters <= gz.radiusMeters
            Text(distText, fontSize = 12.sp, color = if (inside) EmeraldGreen else MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

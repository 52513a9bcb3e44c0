/*
 * Renders a company's subscription profile card with Compose: a header with the name, the tier and
 * a status surface tinted by the frozen flag, then a divider and three label/value rows for
 * subscription expiry, worker usage and geozone usage. The DTO and colors are fixed at
 * construction, and ProfileContent reads them directly on each composition. A null company still
 * renders, using default texts, zero counts and an unlimited sign.
 */
package dev.lanvafen.ui.management

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lanvafen.data.api.models.CompanyInfoDto
import dev.lanvafen.ui.theme.BlueAccent
import dev.lanvafen.ui.theme.DestructiveRed
import dev.lanvafen.ui.theme.EmeraldGreen

internal class CompanyProfileContent(
    private val borderColor: Color,
    private val company: CompanyInfoDto?,
    private val textPrimary: Color,
    private val textSecondary: Color
) {
    @Composable
    fun ProfileContent() {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text(text = company?.name ?: "Компания", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // A null company or null tier shows BASIC, so the tier line is never empty.
                    Text(text = "Тариф: ${company?.subscriptionTier ?: "BASIC"}", color = BlueAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = if (company?.isFrozen == true) DestructiveRed.copy(alpha = 0.12f) else EmeraldGreen.copy(alpha = 0.12f)
                ) {
                    // The whole company, possibly null, is handed on, so the badge content must
                    // handle null itself.
                    StatusBadgeContent(company)
                }
            }

            Spacer(Modifier.height(14.dp))
            HorizontalDivider(thickness = 1.dp, color = borderColor)
            Spacer(Modifier.height(14.dp))

            // Keeps the text before the first "T", dropping a time part. A value without "T" is
            // kept whole, and a null expiry shows the open-ended label.
            val expires = company?.expiresAt?.substringBefore("T") ?: "Бессрочно"
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(text = "Срок действия подписки:", color = textSecondary, fontSize = 12.sp)
                Text(text = expires, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(8.dp))
            // A missing count shows 0 and a missing limit shows ∞: workersCount 3 with maxWorkers
            // 10 gives "3 / 10", and with no limit it gives "3 / ∞".
            val wCount = company?.workersCount ?: 0
            val wLimit = company?.maxWorkers?.toString() ?: "∞"
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(text = "Активные сотрудники:", color = textSecondary, fontSize = 12.sp)
                Text(text = "$wCount / $wLimit", color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(8.dp))
            // Same fallbacks as the worker row, applied to geozone counts and limits.
            val gCount = company?.geozonesCount ?: 0
            val gLimit = company?.maxGeozones?.toString() ?: "∞"
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(text = "Количество объектов:", color = textSecondary, fontSize = 12.sp)
                Text(text = "$gCount / $gLimit", color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

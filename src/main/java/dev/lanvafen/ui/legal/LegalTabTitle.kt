package dev.lanvafen.ui.legal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Содержимое кнопки вкладки: заголовок, жирный у выбранной вкладки
internal fun legalTabTitle(
    tab: LegalTab,
    isSelected: Boolean,
): @Composable RowScope.() -> Unit = {
    Text(
        text = tab.title,
        fontSize = 11.sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
    )
}

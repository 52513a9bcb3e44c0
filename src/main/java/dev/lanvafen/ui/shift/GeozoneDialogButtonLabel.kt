package dev.lanvafen.ui.shift

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Надпись кнопки, закрывающей диалог выбора объекта.
internal val geozoneDialogButtonLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

/*
 * Declares the brand colours and the app theme wrapper. The wrapper puts the blue accent as
 * primary and the red as error into either the dark or the light Material 3 scheme, leaving every
 * other scheme colour at the library default.
 */
package dev.lanvafen.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val BlueAccent = Color(0xFF2563EB)
val DestructiveRed = Color(0xFFDC2626)
val EmeraldGreen = Color(0xFF059669)
val warningAmber = Color(0xFFD97706)
// Текст на цветных кнопках
val textPrimary = Color(0xFFFFFFFF)

@Composable
fun LanvaFenTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Only primary and error are overridden, so EmeraldGreen and warningAmber reach screens as
    // direct imports, not through the colour scheme.
    val colors = if (darkTheme) {
        darkColorScheme(primary = BlueAccent, error = DestructiveRed)
    } else {
        lightColorScheme(primary = BlueAccent, error = DestructiveRed)
    }
    MaterialTheme(colorScheme = colors, content = content)
}

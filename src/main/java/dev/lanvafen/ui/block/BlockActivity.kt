/*
 * Shows one static screen saying the company's access is blocked, and offers no way forward.
 * onCreate first disables the back action and then sets a Compose tree inside the app theme: a
 * warning icon, a bold heading and an explanatory line. There is no state, input or navigation, so
 * nothing on the screen leads back into the app.
 */
package dev.lanvafen.ui.block

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lanvafen.ui.theme.DestructiveRed
import dev.lanvafen.ui.theme.LanvaFenTheme

/**
 * Экран блокировки: AuthInterceptor открывает его при HTTP 402 (подписка / лицензия компании
 * истекла). Из него нет перехода в приложение, кнопка «Назад» ничего не делает.
 */
class BlockActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The back callback is registered with this activity as its lifecycle owner. It is
        // therefore active only while the activity is at least started, and it is removed when the
        // activity is destroyed.
        super.onCreate(savedInstanceState)

        // Перехватываем «Назад», чтобы не вернуться в приложение
        onBackPressedDispatcher.addCallback(this) { }

        setContent {
            // The theme follows the system dark-mode setting each time the screen composes.
            LanvaFenTheme(darkTheme = isSystemInDarkTheme()) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // spacedBy with CenterVertically keeps 16 dp between the children and centers
                    // the whole group on screen. The 32 dp padding keeps wrapped text away from
                    // the screen edges.
                    Column(
                        modifier = Modifier.fillMaxSize().padding(32.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The icon is decorative, so contentDescription is null and screen readers
                        // announce only the two texts.
                        Icon(Icons.Default.Warning, contentDescription = null, tint = DestructiveRed, modifier = Modifier.size(64.dp))
                        Text(
                            "Доступ компании заблокирован",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onBackground,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            "Срок действия подписки (лицензии) компании истек (HTTP 402). " +
                            "Работа в приложении недоступна. Обратитесь к администратору компании.",
                            fontSize = 14.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

/*
 * Shows the app's legal texts in a modal dialog: LegalDialog opens a window-level Dialog, frames
 * it in a rounded, bordered Surface, and hands its dismiss callback and a remembered selected-tab
 * state to LegalDialogContent. The three internal composables below render fixed Russian text for
 * the privacy policy, the user terms and the background-location disclosure. Each is a Column of
 * Text items sharing one bold heading style and one body style. The only state is the dialog's
 * remembered tab; the text composables take no parameters and hold none.
 */
package dev.lanvafen.ui.legal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * The caller must drop this composable from composition to close it; onDismissRequest only reports
 * the request.
 */
@Composable
fun LegalDialog(
    onDismissRequest: () -> Unit,
    initialTab: LegalTab = LegalTab.PRIVACY
) {
    // initialTab is read only on the first composition, so a later change to that argument is
    // ignored while the dialog stays shown. The MutableState itself is passed down, so a write
    // from the child recomposes here.
    val selectedTab = remember { mutableStateOf(initialTab) }

    // With the default dialog properties, a back press or a tap outside the window calls
    // onDismissRequest.
    Dialog(onDismissRequest = onDismissRequest) {
        // The height is 85% of the maximum height the dialog window allows.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            // Both arguments are passed by position, so their order must match the child's
            // parameter order.
            LegalDialogContent(onDismissRequest, selectedTab)
        }
    }
}

/** Политика конфиденциальности и обработки данных */
@Composable
internal fun PrivacyPolicyContent() {
    // spacedBy puts 8 dp only between adjacent Texts, not before the first or after the last. The
    // Column adds no scrolling of its own.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The heading style is onBackground, 13 sp and bold, the same as the other two sections'
        // headings.
        Text(
            "Политика конфиденциальности и обработки данных (152-ФЗ РФ)",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        // The embedded "\n" puts the numbered section title on its own line inside the same Text,
        // so it shares the 11 sp body style rather than the heading style.
        Text(
            "1. Общие положения\n" +
            "Настоящая Политика регламентирует обработку и защиту персональных данных работников " +
            "в соответствии с Федеральным законом РФ № 152-ФЗ «О персональных данных».",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
        // Each "•" item ends with "\n" except the last, so the closing item adds no trailing blank
        // line.
        Text(
            "2. Состав обрабатываемых данных\n" +
            "• Идентификатор и рабочий логин сотрудника;\n" +
            "• Фактическое географическое положение устройства (широта, долгота, погрешность) " +
            "исключительно во время активной рабочей смены;\n" +
            "• Служебный BSSID подключенной сети Wi-Fi для подтверждения нахождения на рабочем объекте;\n" +
            "• Точные временные метки открытия и закрытия смен по аппаратному таймеру.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
        Text(
            "3. Цели сбора и обработки\n" +
            "Данные используются исключительно в рамках трудовых отношений для автоматизированного учета рабочего времени, " +
            "подтверждения присутствия на рабочем месте и формирования табеля.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
        Text(
            "4. Защита информации\n" +
            "Все каналы связи защищены криптографическим шифрованием TLS 1.3 / AES-GCM. " +
            "Локальные данные на устройстве хранятся в зашифрованном виде (EncryptedSharedPreferences).",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
    }
}

/** Пользовательское соглашение */
@Composable
internal fun TermsContent() {
    // The layout and spacing repeat PrivacyPolicyContent, so a style change has to be made in all
    // three sections.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // This is the only heading that names the app.
        Text(
            "Пользовательское соглашение LanvaFen",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            "1. Назначение системы\n" +
            "Клиентское приложение LanvaFen предназначено для корпоративного учета трудового времени " +
            "и валидации присутствия на объектах работодателя.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
        Text(
            "2. Обязанности пользователя\n" +
            "Пользователь обязуется использовать подлинные учетные данные, не передавать доступ третьим лицам " +
            "и осуществлять фиксацию смен только при фактическом нахождении на объекте.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
        // This is the last Text, so no 8 dp gap follows it.
        Text(
            "3. Запрет фальсификации (Anti-Spoofing)\n" +
            "Запрещается применение программ подмены координат (Mock Location), эмуляторов и модифицированных сборок ОС. " +
            "Попытки фальсификации автоматически фиксируются сервером и могут служить основанием для служебной проверки.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
    }
}

/** Раскрытие использования фоновой геопозиции */
@Composable
internal fun LocationDisclosureContent() {
    // Unlike the numbered sections above, these blocks carry no section numbers.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Раскрытие использования фоновой геопозиции (Google Play Policy)",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        // The sentence ends with a colon, which the bulleted Text right after it completes.
        Text(
            "Приложение LanvaFen собирает и обрабатывает данные о местоположении в фоновом режиме (даже когда приложение закрыто или не используется), исключительно в целях:",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
        Text(
            "• Непрерывной валидации нахождения работника в границах служебной геозоны на протяжении открытой смены;\n" +
            "• Предотвращения случайного прерывания учета трудового времени при переключении между приложениями или выключении экрана.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
        // "Важно:" and its three bullets sit in one Text, so they keep together with no 8 dp gaps
        // between them.
        Text(
            "Важно:\n" +
            "• Фоновое отслеживание активируется ТОЛЬКО после нажатия кнопки «Начать смену».\n" +
            "• Фоновое отслеживание ПОЛНОСТЬЮ ОСТАНАВЛИВАЕТСЯ сразу после завершения смены работником.\n" +
            "• Геоданные не используются для рекламы, аналитики поведения или слежения во внерабочее время.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
    }
}

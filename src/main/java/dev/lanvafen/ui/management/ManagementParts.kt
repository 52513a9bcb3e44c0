/*
 * Provides the composable pieces of the management screen: item cards for workers, sites and
 * shifts, the site list with its add dialog, the company profile block and the shift report. It
 * also holds helpers for colors, names, input fields and server calls. Each piece takes a Composer
 * and changed flags and runs its block through composeNow, which is how the *Lambda classes call
 * these pieces. Colors travel as Long values and are rebuilt with colorOf. A button is hidden by
 * passing noAction, which is compared by identity. Server changes go through serverAction, which
 * shows failures in an error state and calls onDone after success.
 */
package dev.lanvafen.ui.management

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonParser
import dev.lanvafen.data.api.ManagementApiService
import dev.lanvafen.data.api.models.CompanyInfoDto
import dev.lanvafen.data.api.models.GenericSuccessResponse
import dev.lanvafen.data.api.models.GeozoneDto
import dev.lanvafen.data.api.models.TimeLogSessionDto
import dev.lanvafen.data.api.models.TimeLogSummaryItemDto
import dev.lanvafen.data.api.models.UserListItemDto
import dev.lanvafen.data.local.EncryptedPreferencesManager
import dev.lanvafen.ui.theme.BlueAccent
import dev.lanvafen.ui.theme.DestructiveRed
import dev.lanvafen.ui.theme.EmeraldGreen
import dev.lanvafen.ui.theme.warningAmber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.Response
import java.util.Locale

// Части экрана управления. Цвета приходят как Long-значения Color в порядке:
// основной текст, вторичный текст, рамка, фон карточки.

// Пустое действие: строка не показывает кнопку, которой передано именно оно (нет прав).
internal val noAction: () -> Unit = {}

// Надпись кнопки подтверждения в диалоге добавления объекта
internal val addGeozoneButtonContent: @Composable RowScope.() -> Unit = { Text("Создать") }

/**
 * The Long holds the raw bits of a Compose Color (Color.value read as a Long), not an ARGB
 * integer. toULong keeps those bits, so a negative Long maps back to the same color.
 */
internal fun colorOf(value: Long) = Color(value.toULong())

// Выполняет составной блок с переданными Composer и Int (так его вызывают классы *Lambda)
@Suppress("UNCHECKED_CAST")
private fun composeNow(content: @Composable () -> Unit, composer: Composer, changed: Int) =
    (content as (Composer, Int) -> Unit)(composer, changed)

// Сообщение сервера из конверта (тела или тела ошибки), иначе HTTP-код
internal fun errorText(bodyMessage: String?, resp: Response<*>): String = bodyMessage
    ?: runCatching {
        // Parsing a null or non-JSON body, or a body without error.message, throws and is caught,
        // which leaves the HTTP-code text. For example, a 502 that returns an HTML page gives
        // "Ошибка сервера (502)". Reading errorBody consumes it, so it can be read only once.
        JsonParser.parseString(resp.errorBody()?.string()).asJsonObject
            .getAsJsonObject("error").get("message").asString
    }.getOrNull()
    ?: "Ошибка сервера (${resp.code()})"

// Действие на сервере: после успеха onDone (перезагрузка), при отказе список остаётся как был, а ошибка видна
internal fun serverAction(
    scope: CoroutineScope,
    error: MutableState<String?>,
    onDone: () -> Unit,
    call: suspend () -> Response<GenericSuccessResponse>
): () -> Unit = {
    scope.launch {
        // In this file the scope comes from rememberCoroutineScope. A call still running when its
        // list leaves the composition is therefore cancelled.
        try {
            val r = call()
            // Success needs both a 2xx status and success == true in the body. A 200 response with
            // success false counts as a failure, and its message is shown.
            if (r.isSuccessful && r.body()?.success == true) {
                // The old error is cleared before onDone, so a reload does not keep showing a
                // stale message.
                error.value = null
                onDone()
            } else error.value = errorText(r.body()?.error?.message, r)
        } catch (e: Exception) {
            // Any exception from the call, such as a lost connection or a JSON parse failure, ends
            // here instead of crashing the screen.
            error.value = "Ошибка сети: ${e.localizedMessage}"
        }
    }
}

/**
 * Null parts are dropped, and a blank result falls back to the login. For example, ("Anna", null)
 * gives "Anna", ("", "Ivanov") gives "Ivanov" after trim, and (null, null) gives the login.
 */
internal fun personName(first: String?, last: String?, login: String) =
    listOfNotNull(first, last).joinToString(" ").trim().ifBlank { login }

@Composable
internal fun InputField(state: MutableState<String>, label: String, type: KeyboardType = KeyboardType.Text) {
    // The Password keyboard type also masks the text, so one parameter selects both the keyboard
    // and the masking.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun ItemCard(border: Long, background: Long, content: @Composable ColumnScope.() -> Unit) {
    // Shared card frame for list rows, with 10 dp rounded corners, a 1 dp border and 12 dp inner
    // padding. Its colors are unpacked from the Long values.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = colorOf(background),
        border = BorderStroke(1.dp, colorOf(border))
    ) { Column(Modifier.padding(12.dp), content = content) }
}

// Статус компании в профиле: заморожена или активна
@Composable
internal fun StatusBadgeContent(company: CompanyInfoDto?) {
    // A null company counts as not frozen, so the badge reads as active until company data
    // arrives.
    val frozen = company?.isFrozen == true
    Text(
        text = if (frozen) "Заморожена" else "Активна",
        color = if (frozen) DestructiveRed else EmeraldGreen,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
    )
}

// Строка сотрудника; text — надпись кнопки активации/деактивации (onClick), onDelete — удаление
@Suppress("UNUSED_PARAMETER")
internal fun userItemRow(
    dto: UserListItemDto, text: String, textPrimary: Long, textSecondary: Long, borderColor: Long, cardColor: Long,
    onClick: () -> Unit, onDelete: () -> Unit, index: Int, composer: Composer, changed: Int
) = composeNow({
    // Shows the person's name, then the login, role and state. An inactive user's state line is
    // red.
    ItemCard(borderColor, cardColor) {
        Text(personName(dto.firstName, dto.lastName, dto.login), color = colorOf(textPrimary), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(
            text = "${dto.login} · ${dto.role} · ${if (dto.isActive) "активен" else "деактивирован"}",
            color = if (dto.isActive) colorOf(textSecondary) else DestructiveRed,
            fontSize = 12.sp
        )
        // Each button appears only when its action is not the noAction object itself, which is
        // checked by identity, so a fresh empty lambda would still show a button. The toggle
        // button also needs non-blank text. The whole row is skipped when neither button would
        // appear.
        if ((text.isNotBlank() && onClick !== noAction) || onDelete !== noAction) {
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (text.isNotBlank() && onClick !== noAction) OutlinedButton(onClick = onClick) {
                    // Amber marks the action on an active user, and green marks it on an inactive
                    // one.
                    Text(text, color = if (dto.isActive) warningAmber else EmeraldGreen)
                }
                if (onDelete !== noAction) OutlinedButton(onClick = onDelete) { Text("Удалить", color = DestructiveRed) }
            }
        }
    }
}, composer, changed)

// Строка объекта (геозоны) с удалением
@Suppress("UNUSED_PARAMETER")
internal fun geozoneItemContent(
    dto: GeozoneDto, textPrimary: Long, textSecondary: Long, borderColor: Long, cardColor: Long,
    onDelete: () -> Unit, index: Int, composer: Composer, changed: Int
) = composeNow({
    ItemCard(borderColor, cardColor) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(dto.name, color = colorOf(textPrimary), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Coordinates get six decimals and the radius is cut to whole meters. For example,
                // 55.7512, 37.6184 and 150.9 give "55.751200, 37.618400 · радиус 150 м".
                Text(
                    text = String.format(Locale.US, "%.6f, %.6f · радиус %d м", dto.latitude, dto.longitude, dto.radiusMeters.toInt()),
                    color = colorOf(textSecondary), fontSize = 12.sp
                )
            }
            // Without delete rights the caller passes noAction, and no button appears.
            if (onDelete !== noAction) TextButton(onClick = onDelete) { Text("Удалить", color = DestructiveRed) }
        }
    }
}, composer, changed)

// Строка смены из табеля
@Suppress("UNUSED_PARAMETER")
internal fun timeLogSessionContent(
    dto: TimeLogSessionDto, textPrimary: Long, textSecondary: Long, borderColor: Long, cardColor: Long,
    index: Int, composer: Composer, changed: Int
) = composeNow({
    // "2026-12-01T09:00:00Z" -> "2026-12-01 09:00"
    fun short(t: String) = t.replace('T', ' ').take(16)
    ItemCard(borderColor, cardColor) {
        // Falls back to the raw userId when the session has no user object.
        Text(dto.user?.let { personName(it.firstName, it.lastName, it.login) } ?: dto.userId,
            color = colorOf(textPrimary), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The geozone name falls back to geozoneId, and the status FORCE_CLOSED is shown in amber.
        Text("${dto.geozone?.name ?: dto.geozoneId} · ${dto.status}",
            color = if (dto.status == "FORCE_CLOSED") warningAmber else colorOf(textSecondary), fontSize = 12.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // An open shift with no endTime shows "сейчас" as its end.
            Text("${short(dto.startTime)} – ${dto.endTime?.let { short(it) } ?: "сейчас"}", color = colorOf(textSecondary), fontSize = 12.sp)
            // Hours print with two decimals, so 7.5 gives "7.50 ч". A null totalHours shows "в
            // процессе".
            Text(dto.totalHours?.let { String.format(Locale.US, "%.2f ч", it) } ?: "в процессе",
                color = BlueAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}, composer, changed)

// Список объектов; удаление, когда isEditable, после успеха onDone
@Suppress("UNUSED_PARAMETER")
internal fun geozoneListContent(
    items: List<*>, isEditable: Boolean, prefs: EncryptedPreferencesManager, apiService: ManagementApiService,
    isAdmin: Boolean, textPrimary: Long, textSecondary: Long, borderColor: Long, cardColor: Long,
    onDone: () -> Unit, index: Int, composer: Composer, changed: Int
) = composeNow({
    // All rows share this error state, so a failed delete on any row shows one message above the
    // list, and a later success clears it.
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    error.value?.let { Text(it, color = DestructiveRed, fontSize = 13.sp) }
    // Items arrive untyped, and anything that is not a GeozoneDto is dropped before the rows are
    // rendered.
    val list = items.filterIsInstance<GeozoneDto>()
    if (list.isEmpty()) Text("Объекты не добавлены", color = colorOf(textSecondary), fontSize = 13.sp)
    // Each row gets its own delete action bound to its site id, or noAction when editing is off.
    list.forEachIndexed { i, gz ->
        val onDelete = if (isEditable) serverAction(scope, error, onDone) { apiService.deleteGeozone(gz.id) } else noAction
        // key ties each row's composition to the site id. Deleting or reordering sites therefore
        // does not hand one row's remembered state to another row.
        key(gz.id) { GeozoneItemLambda(gz, textPrimary, textSecondary, borderColor, cardColor, onDelete, i)(currentComposer, 0) }
    }
}, composer, changed)

// Вкладка объектов: заголовок, кнопка и диалог добавления (когда isEditable) и список
internal fun geozoneListSection(
    items: List<*>, isEditable: Boolean, prefs: EncryptedPreferencesManager, apiService: ManagementApiService,
    isAdmin: Boolean, textPrimary: Long, textSecondary: Long, borderColor: Long, cardColor: Long,
    onDone: () -> Unit, index: Int, composer: Composer, changed: Int
) = composeNow({
    // The dialog fields and flags are remembered in this section, so typed values survive closing
    // and reopening the dialog until a successful create clears them.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var show by remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val lat = remember { mutableStateOf("") }
    val lng = remember { mutableStateOf("") }
    val radius = remember { mutableStateOf("") }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    val isSubmitting = remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // The count uses items.size, which is taken before the list filters the items to
        // GeozoneDto.
        Text("Объекты (${items.size})", color = colorOf(textPrimary), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // Opening the dialog clears the previous error but keeps the typed fields.
        if (isEditable) Button(
            onClick = { errorMsg.value = null; show = true },
            colors = ButtonDefaults.buttonColors(containerColor = BlueAccent, contentColor = Color.White)
        ) { Text("Добавить") }
    }
    // The list renders through GeozoneListLambda with the same captured values and changed flags
    // of 0.
    GeozoneListLambda(items, isEditable, prefs, apiService, isAdmin, textPrimary, textSecondary, borderColor, cardColor, onDone, index)(currentComposer, 0)
    // Tapping outside the dialog or pressing back closes it only while no submit is running.
    if (show && isEditable) AlertDialog(
        onDismissRequest = { if (!isSubmitting.value) show = false },
        title = { Text("Новый объект") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                InputField(name, "Название")
                InputField(lat, "Широта", KeyboardType.Decimal)
                InputField(lng, "Долгота", KeyboardType.Decimal)
                InputField(radius, "Радиус, м (по умолчанию 100)", KeyboardType.Number)
                errorMsg.value?.let { Text(it, color = DestructiveRed, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            AddGeozoneDialogContent(scope, apiService, context, {
                // This block runs after AddGeozoneDialogContent reports success. It closes the
                // dialog, empties all four fields and lets the caller reload.
                show = false
                listOf(name, lat, lng, radius).forEach { it.value = "" }
                onDone()
            }, lat, lng, radius, name, errorMsg, isSubmitting)()
        },
        dismissButton = { TextButton(onClick = { show = false }) { Text("Отмена") } }
    )
}, composer, changed)

// Профиль компании
@Suppress("UNUSED_PARAMETER")
internal fun companyInfoContent(
    dto: CompanyInfoDto, isEditable: Boolean, prefs: EncryptedPreferencesManager, isAdmin: Boolean,
    textPrimary: Long, textSecondary: Long, borderColor: Long, cardColor: Long,
    onDone: () -> Unit, index: Int, composer: Composer, changed: Int
) = composeNow({
    // The profile card draws CompanyProfileContent inside a bordered Surface, using colors
    // unpacked from the Long values.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = colorOf(cardColor),
        border = BorderStroke(1.dp, colorOf(borderColor))
    ) { CompanyProfileContent(colorOf(borderColor), dto, colorOf(textPrimary), colorOf(textSecondary)).ProfileContent() }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // The login and role are read from prefs at composition time, and a dash is shown for
        // either one when it is missing.
        Text("Вы вошли как ${prefs.getLogin() ?: "—"} (${prefs.getRole() ?: "—"})", color = colorOf(textSecondary), fontSize = 12.sp)
        // Обновить calls onDone, the same hook that runs after server changes.
        TextButton(onClick = onDone) { Text("Обновить") }
    }
}, composer, changed)

// Табель: итоги по сотрудникам (summaryItems) и смены (sessionItems)
@Suppress("UNUSED_PARAMETER")
internal fun shiftReportContent(
    summaryItems: List<*>, sessionItems: List<*>, canViewReports: Boolean, isLoading: Boolean,
    textPrimary: Long, textSecondary: Long, borderColor: Long, cardColor: Long,
    onDone: () -> Unit, index: Int, composer: Composer, changed: Int
) = composeNow({
    // Without report rights only the notice is shown, and neither list is read.
    if (!canViewReports) {
        Text("Нет доступа к табелю смен", color = colorOf(textSecondary), fontSize = 14.sp)
    } else {
        val sessions = sessionItems.filterIsInstance<TimeLogSessionDto>()
        val summary = summaryItems.filterIsInstance<TimeLogSummaryItemDto>()
        // Names come only from users attached to sessions, so a summary row whose user has no
        // session here shows the raw userId. If a user appears twice, the last entry wins.
        val names = sessions.mapNotNull { it.user }.associate { it.id to personName(it.firstName, it.lastName, it.login) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Итого по сотрудникам", color = colorOf(textPrimary), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onDone) { Text("Обновить") }
        }
        // "Нет данных" appears only once loading is over, so an empty list shows nothing while
        // loading.
        if (summary.isEmpty() && !isLoading) Text("Нет данных", color = colorOf(textSecondary), fontSize = 13.sp)
        summary.forEach { s ->
            ItemCard(borderColor, cardColor) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(names[s.userId] ?: s.userId, color = colorOf(textPrimary), fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // Hours print with two decimals and the session count as an integer. For
                    // example, 12.25 hours over 3 sessions gives "12.25 ч · смен: 3".
                    Text(String.format(Locale.US, "%.2f ч · смен: %d", s.totalHours, s.sessionsCount),
                        color = BlueAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Text("Смены (${sessions.size})", color = colorOf(textPrimary), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // Sessions are keyed by id, as the site rows are, and rendered through
        // TimeLogSessionLambda with their index.
        sessions.forEachIndexed { i, s ->
            key(s.id) { TimeLogSessionLambda(s, textPrimary, textSecondary, borderColor, cardColor, i)(currentComposer, 0) }
        }
    }
}, composer, changed)

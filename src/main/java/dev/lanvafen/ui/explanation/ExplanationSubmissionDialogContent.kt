/*
 * Builds the body of a dialog where a user writes an explanation for a shift, can attach one file,
 * and submits it. The function returns a composable lambda rather than drawing directly, so the
 * caller decides which container hosts it. Every piece of form state is a MutableState that the
 * caller owns and passes in; this code only reads and writes those holders. Text fields, preset
 * chips and the file picker feed those holders. The submit button then validates them and hands
 * the trimmed values to submitExplanation inside the caller's coroutine scope. isSubmitting gates
 * every control, so nothing can be edited, removed or dismissed while a send is in flight.
 */
package dev.lanvafen.ui.explanation

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lanvafen.ui.theme.BlueAccent
import dev.lanvafen.ui.theme.DestructiveRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns a ColumnScope lambda so the content can use Column-only modifiers such as weight;
 * nothing is drawn until the caller invokes the lambda inside a Column. shiftId and context are
 * only passed on to submitExplanation, and onSubmitted runs only after that call returns without
 * throwing.
 */
@Composable
internal fun ExplanationSubmissionDialogContent(
    onDismiss: () -> Unit,
    shiftId: String,
    onSubmitted: () -> Unit,
    isSubmitting: MutableState<Boolean>,
    filePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    title: MutableState<String>,
    comment: MutableState<String>,
    attachedUri: MutableState<Uri?>,
    attachedFileName: MutableState<String?>,
    attachedFileSize: MutableState<Long?>,
    errorMessage: MutableState<String?>,
    coroutineScope: CoroutineScope,
    context: Context
): @Composable ColumnScope.() -> Unit {
    return {
        // Fills the host and splits it vertically into a fixed header, a weighted scrolling form
        // and a fixed button row, so the buttons stay visible however long the form grows.
        Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
            // Header
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text("Объяснительная записка", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                    Text("Официальное обращение к руководству", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Disabled during submission, like every interactive element here, so the dialog
                // cannot be closed while the coroutine still writes to the shared state.
                IconButton(onClick = onDismiss, enabled = !isSubmitting.value) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            // weight(1f) gives the form exactly the height left after the header, spacers and
            // button row. verticalScroll needs that bounded height; without the weight the
            // scrolling column would push the buttons off screen.
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Title/Category
                Text("Тема обращения", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting.value,
                    placeholder = { Text("Например: Опоздание") },
                    singleLine = true
                )
                // Preset chips
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping a chip replaces the whole title with the preset text rather than
                    // appending to it, and the user can still edit the result in the field above.
                    val presets = listOf("Опоздание", "Сбой GPS", "Выход из зоны")
                    presets.forEach { preset ->
                        SuggestionChip(
                            onClick = { title.value = preset },
                            label = { Text(preset) },
                            enabled = !isSubmitting.value
                        )
                    }
                }
                // Comment
                Text("Подробное объяснение", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The field has a fixed height of 130dp and maxLines = 6, so longer text scrolls
                // inside the field instead of growing the layout.
                OutlinedTextField(
                    value = comment.value,
                    onValueChange = { comment.value = it },
                    modifier = Modifier.fillMaxWidth().height(130.dp),
                    enabled = !isSubmitting.value,
                    placeholder = { Text("Опишите ситуацию") },
                    maxLines = 6
                )
                // File attachment
                Text("Подтверждающие документы (до 25 МБ)", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // A null URI means nothing is attached, so the picker button and the attachment
                // row are never shown together.
                if (attachedUri.value == null) {
                    OutlinedButton(
                        onClick = { filePickerLauncher.launch("*/*") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSubmitting.value
                    ) {
                        Text("+")
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp))
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Description, contentDescription = null, modifier = Modifier.size(22.dp), tint = BlueAccent)
                            Spacer(modifier = Modifier.width(8.dp))
                            Column {
                                // Falls back to a generic label when the name is unknown and keeps
                                // the name to one line.
                                Text(attachedFileName.value ?: "Файл", fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                                // The size line is left out entirely when no size is known;
                                // otherwise formatSize turns the byte count into display text.
                                if (attachedFileSize.value != null) Text(formatSize(attachedFileSize.value!!), fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                        // Clears URI, name and size together so a later attachment never shows a
                        // stale name or size from the previous one.
                        IconButton(
                            onClick = { attachedUri.value = null; attachedFileName.value = null; attachedFileSize.value = null },
                            modifier = Modifier.size(28.dp),
                            enabled = !isSubmitting.value
                        ) {
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    }
                }
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))) {
                    Text("Объяснительная будет направлена руководству", modifier = Modifier.padding(12.dp), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Shown at the bottom of the scrolling form. A null value shows nothing, and that
                // includes the case where the caught exception had no message.
                errorMessage.value?.let {
                    Text(it, fontSize = 12.sp, color = DestructiveRed, fontWeight = FontWeight.Medium)
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Weights 1 and 1.5 split the row width 40/60: 1 / (1 + 1.5) = 0.4 for Cancel,
                // leaving 0.6 for Send.
                OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f), enabled = !isSubmitting.value) {
                    Text("Отмена")
                }
                // Validation is split in two. The button is enabled only once title and comment
                // are non-blank, and the click handler then applies the stricter checks. For
                // example, a comment of "  ab " is not blank, so the button is enabled. It trims
                // to "ab", length 2, so the click sets the length error instead of sending.
                Button(
                    onClick = {
                        if (title.value.isBlank()) {
                            errorMessage.value = "Укажите тему обращения"
                        } else if (comment.value.trim().length < 5) {
                            errorMessage.value = "Текст комментария должен содержать минимум 5 символов"
                        } else {
                            // Set before launching so the next recomposition disables every
                            // control and blocks a second submission. Clearing the old error at
                            // the same time hides a message left from a previous attempt.
                            isSubmitting.value = true
                            errorMessage.value = null
                            coroutineScope.launch {
                                try {
                                    // The holders are read when the coroutine runs, not at the
                                    // moment of the tap. This is consistent because the fields are
                                    // already disabled, and the comment sent is the same trimmed
                                    // text the length check examined.
                                    submitExplanation(context, shiftId, title.value.trim(), comment.value.trim(), attachedUri.value, attachedFileName.value)
                                    onSubmitted()
                                } catch (e: Exception) {
                                    // Any failure keeps the dialog open with its inputs intact and
                                    // shows the exception's message, so the user can retry.
                                    errorMessage.value = e.message
                                } finally {
                                    // Runs after both success and failure and re-enables the form;
                                    // on success, onSubmitted has already been called by this
                                    // point.
                                    isSubmitting.value = false
                                }
                            }
                        }
                    },
                    modifier = Modifier.weight(1.5f),
                    enabled = !isSubmitting.value && title.value.isNotBlank() && comment.value.isNotBlank()
                ) {
                    // While sending, a small spinner replaces the button label.
                    if (isSubmitting.value) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text("Отправить")
                    }
                }
            }
        }
    }
}

/*
 * Uploads a shift explanation as one multipart request, and formats byte counts for the attachment
 * label. The three text fields go as text/plain parts, and the optional attachment is read whole
 * into memory on the IO dispatcher. The call returns normally only when the HTTP status is
 * successful and the envelope's success flag is true; every other outcome throws.
 */
package dev.lanvafen.ui.explanation

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import dev.lanvafen.data.api.ApiClient
import dev.lanvafen.data.api.models.ExplanationResponse
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Отправляет объяснительную к смене multipart-запросом. Без файла часть "file" уходит пустой.
 * При отказе бросает исключение с сообщением сервера (из тела или из тела ошибки).
 */
internal suspend fun submitExplanation(
    context: Context,
    shiftId: String,
    title: String,
    comment: String,
    uri: Uri?,
    fileName: String?
) {
    val text = "text/plain".toMediaType()
    val filePart = if (uri != null) {
        val resolver = context.contentResolver
        // The whole file is held in memory. If the resolver returns a null stream, the exception
        // below is thrown before any request is sent.
        val bytes = withContext(Dispatchers.IO) { resolver.openInputStream(uri)?.use { it.readBytes() } }
            ?: throw IllegalStateException("Не удалось прочитать файл")
        // An unknown MIME type falls back to application/octet-stream.
        val type = (resolver.getType(uri) ?: "application/octet-stream").toMediaTypeOrNull()
        MultipartBody.Part.createFormData("file", fileName ?: "file", bytes.toRequestBody(type))
    } else {
        MultipartBody.Part.createFormData("file", "")
    }
    val response = ApiClient.getExplanationService(context).submitExplanation(
        title.toRequestBody(text), comment.toRequestBody(text), shiftId.toRequestBody(text), filePart
    )
    if (response.isSuccessful && response.body()?.success == true) return
    // The error body can be read only once. If it is missing or is not JSON, runCatching returns
    // null.
    val serverMsg = response.body()?.error?.message ?: runCatching {
        Gson().fromJson(response.errorBody()?.string(), ExplanationResponse::class.java)?.error?.message
    }.getOrNull()
    throw IllegalStateException(serverMsg ?: "Ошибка отправки объяснительной (код ${response.code()})")
}

// Размер файла для подписи вложения: Б, КБ или МБ.
internal fun formatSize(bytes: Long): String = when {
    // Locale.US keeps a dot as the decimal mark. For example, 1536 bytes gives "1.5 КБ" and 1023
    // bytes gives "1023 Б".
    bytes < 1024 -> "$bytes Б"
    bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f КБ", bytes / 1024.0)
    else -> String.format(Locale.US, "%.1f МБ", bytes / (1024.0 * 1024.0))
}

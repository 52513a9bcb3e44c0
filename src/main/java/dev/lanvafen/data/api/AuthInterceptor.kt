package dev.lanvafen.data.api

import android.content.Context
import android.content.Intent
import dev.lanvafen.data.local.EncryptedPreferencesManager
import dev.lanvafen.ui.block.BlockActivity
import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp Interceptor для управления авторизацией LanvaFen.
 *
 * Внедряет заголовок "Authorization: Bearer <token>" во все исходящие запросы.
 * Если бэкенд возвращает HTTP 402, Interceptor запускает экран-блокировку
 * BlockActivity в новой задаче, очищая стек.
 */
class AuthInterceptor(
    private val context: Context,
    private val prefsManager: EncryptedPreferencesManager
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()

        // 1. Достаем JWT токен из зашифрованных настроек
        val token = prefsManager.getJwtToken()
        // Without a stored token the request goes out with no Authorization header at all.
        if (!token.isNullOrBlank()) {
            // header() replaces any Authorization the request already had instead of adding a
            // second one.
            requestBuilder.header("Authorization", "Bearer $token")
        }

        // 2. Добавляем базовые заголовки
        requestBuilder.header("Accept", "application/json")
        requestBuilder.header("User-Agent", "LanvaFen-Android/1.0")

        val request = requestBuilder.build()
        val response = chain.proceed(request)

        // 3. Механизм "Kill-Switch" — проверка статуса 402 от бэкенда
        if (response.code == 402) {
            triggerKillSwitchLockout()
        }

        // The 402 response still goes back to the caller after the lockout starts, so the caller
        // sees the failed call as well.
        return response
    }

    /**
     * Поднимает BlockActivity в новой задаче.
     */
    private fun triggerKillSwitchLockout() {
        val intent = Intent(context, BlockActivity::class.java).apply {
            // Очищаем стек Activity-задачи, чтобы гарантировать отображение только экрана блока
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        context.startActivity(intent)
    }
}

package dev.lanvafen.data.api

import android.content.Context
import dev.lanvafen.data.local.EncryptedPreferencesManager
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Singleton-провайдер Retrofit 2 клиента для коммуникации с бэкендом.
 *
 * ВАЖНО: при каждом вызове getClient() сервер читается из настроек через
 * getInstance(context).serverBaseUrl — и если URL изменился с момента прошлого вызова,
 * Retrofit пересоздаётся. Это гарантирует, что updateBaseUrl()
 * немедленно вступает в силу для всех последующих запросов, без перезапуска приложения.
 */
object ApiClient {

    // URL сервера по умолчанию
    const val DEFAULT_BASE_URL = "https://panel.app.example/api/"

    // Кэш: пересоздаём Retrofit только когда реально изменился URL
    @Volatile private var activeBaseUrl: String? = null
    @Volatile private var retrofit: Retrofit? = null

    /**
     * Автоматическая нормализация в валидный Retrofit baseUrl:
     * 1. Добавляет префикс "https://", если протокол отсутствует.
     * 2. Добавляет слеш в конце, если его нет.
     */
    fun formatBaseUrl(rawUrl: String): String {
        var url = rawUrl.trim()
        if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
            url = "https://$url"
        }
        if (!url.endsWith("/")) {
            url += "/"
        }
        return url
    }

    private fun buildRetrofit(context: Context, baseUrl: String): Retrofit {
        val prefsManager = EncryptedPreferencesManager.getInstance(context)
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(context.applicationContext, prefsManager))
            .addInterceptor(loggingInterceptor)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Возвращает Retrofit клиент для актуального baseUrl.
     * [baseUrl] — опциональный URL; если не передан, читается настройка сервера из prefsManager.serverBaseUrl.
     *
     * Кэш пересоздаётся при каждом изменении URL.
     */
    fun getClient(context: Context, baseUrl: String? = null): Retrofit {
        val prefsManager = EncryptedPreferencesManager.getInstance(context)
        val targetUrl = formatBaseUrl(baseUrl ?: prefsManager.getServerBaseUrl())

        val cached = retrofit
        if (cached != null && activeBaseUrl == targetUrl) {
            return cached
        }
        synchronized(this) {
            // Check again under the lock, because another thread may have built a client for this
            // URL while this one waited.
            val recheck = retrofit
            if (recheck != null && activeBaseUrl == targetUrl) {
                return recheck
            }
            val built = buildRetrofit(context, targetUrl)
            retrofit = built
            activeBaseUrl = targetUrl
            return built
        }
    }

    /**
     * Принудительно записывает новый baseUrl в настройки и пересоздаёт Retrofit.
     * Возвращает нормализованный URL, чтобы последующие вызовы модулей ApiService
     * уже использовали новый адрес.
     */
    fun updateBaseUrl(context: Context, newUrl: String): String {
        val formatted = formatBaseUrl(newUrl)
        val prefsManager = EncryptedPreferencesManager.getInstance(context)
        // The setting is saved once the client is built, so an address the URL parser rejects is
        // never stored. A later getClient() without baseUrl normalizes to this same string and
        // reuses the client built here.
        synchronized(this) {
            retrofit = buildRetrofit(context, formatted)
            prefsManager.setServerBaseUrl(formatted)
            activeBaseUrl = formatted
        }
        return formatted
    }

    /**
     * Each call creates a new service from the current client. A service the caller keeps stays
     * bound to the URL it was created with.
     */
    fun getAuthService(context: Context): AuthApiService {
        return getClient(context).create(AuthApiService::class.java)
    }

    fun getTimeLogService(context: Context): TimeLogApiService {
        return getClient(context).create(TimeLogApiService::class.java)
    }

    fun getExplanationService(context: Context): ExplanationApiService {
        return getClient(context).create(ExplanationApiService::class.java)
    }

    fun getManagementService(context: Context): ManagementApiService {
        return getClient(context).create(ManagementApiService::class.java)
    }
}

package dev.lanvafen.data.api

import dev.lanvafen.data.api.models.BroadcastsResponse
import dev.lanvafen.data.api.models.ExplanationResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Retrofit интерфейс для загрузки служебных записок (Explanations) с файлом
 * и получения рассылок сообщений (Broadcasts).
 */
interface ExplanationApiService {

    /**
     * GET broadcasts/mobile
     * Получение рассылок для мобильного приложения.
     */
    @GET("broadcasts/mobile")
    suspend fun getMobileBroadcasts(): Response<BroadcastsResponse>

    /**
     * POST explanations
     * Отправка объяснительной записки с файлом.
     *
     * @param title Заголовок записки
     * @param comment Текст объяснительной
     * @param timeLogId ID смены, к которой прикрепляется записка
     * @param file Прикрепляемый файл
     */
    @Multipart
    @POST("explanations")
    suspend fun submitExplanation(
        @Part("title") title: RequestBody,
        @Part("comment") comment: RequestBody,
        @Part("time_log_id") timeLogId: RequestBody,
        @Part file: MultipartBody.Part
    ): Response<ExplanationResponse>
}

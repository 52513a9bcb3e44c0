package dev.lanvafen.data.api

import dev.lanvafen.data.api.models.CheckInRequest
import dev.lanvafen.data.api.models.CheckOutRequest
import dev.lanvafen.data.api.models.GeozonesResponse
import dev.lanvafen.data.api.models.ShiftEventsBatchRequest
import dev.lanvafen.data.api.models.ShiftEventsBatchResponse
import dev.lanvafen.data.api.models.TimeLogResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Retrofit интерфейс для сервиса смен, геозон и событий смен.
 */
interface TimeLogApiService {

    /**
     * GET geozones/my
     * Получение геозон текущего сотрудника.
     */
    @GET("geozones/my")
    suspend fun getMyGeozones(): Response<GeozonesResponse>

    /**
     * GET geozones
     * Получение всех геозон.
     */
    @GET("geozones")
    suspend fun getGeozones(): Response<GeozonesResponse>

    /**
     * POST timelogs/checkin
     * Начать смену.
     */
    @POST("timelogs/checkin")
    suspend fun checkIn(@Body request: CheckInRequest): Response<TimeLogResponse>

    /**
     * POST timelogs/checkout
     * Завершить смену.
     */
    @POST("timelogs/checkout")
    suspend fun checkOut(@Body request: CheckOutRequest): Response<TimeLogResponse>

    /**
     * POST timelogs/events/batch
     * Пакетная выгрузка событий смен.
     */
    @POST("timelogs/events/batch")
    suspend fun sendEventsBatch(@Body request: ShiftEventsBatchRequest): Response<ShiftEventsBatchResponse>

    /**
     * GET timelogs/active
     * Получение активной смены.
     */
    @GET("timelogs/active")
    suspend fun getActiveShift(): Response<TimeLogResponse>
}

package dev.lanvafen.data.api

import dev.lanvafen.data.api.models.LoginRequest
import dev.lanvafen.data.api.models.LoginResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Retrofit интерфейс для сервиса авторизации.
 */
interface AuthApiService {

    /**
     * POST auth/login
     * Авторизация: получение JWT токена.
     */
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>
}

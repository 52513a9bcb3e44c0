/*
 * Declares the staff, geozone and report endpoints that ApiClient.getManagementService turns into
 * a Retrofit proxy for the current base URL, so every call passes through AuthInterceptor for the
 * bearer token and the 402 check. Paths have no leading slash, so they resolve under the base
 * URL's path, for example ".../api/" plus "users" gives ".../api/users". Non-2xx statuses come
 * back inside Response instead of throwing.
 */
package dev.lanvafen.data.api

import dev.lanvafen.data.api.models.CompanyInfoResponse
import dev.lanvafen.data.api.models.CreateGeozoneRequest
import dev.lanvafen.data.api.models.CreateGeozoneResponse
import dev.lanvafen.data.api.models.CreateUserRequest
import dev.lanvafen.data.api.models.CreateUserResponse
import dev.lanvafen.data.api.models.GenericSuccessResponse
import dev.lanvafen.data.api.models.GeozonesResponse
import dev.lanvafen.data.api.models.TimeLogsReportResponse
import dev.lanvafen.data.api.models.UsersListResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit интерфейс управления сотрудниками, геозонами и отчётами
 * внутри мобильного приложения.
 */
interface ManagementApiService {

    // ── 1. Информация о компании ──

    @GET("users/company")
    suspend fun getCompanyInfo(): Response<CompanyInfoResponse>

    // ── 2. Геозоны ──

    @GET("geozones")
    suspend fun getGeozones(): Response<GeozonesResponse>

    /**
     * The request object is turned into a JSON body by the Gson converter that ApiClient installs.
     */
    @POST("geozones")
    suspend fun createGeozone(@Body request: CreateGeozoneRequest): Response<CreateGeozoneResponse>

    /**
     * Retrofit puts the URL-encoded id argument in place of {id}, so "42" gives geozones/42.
     */
    @DELETE("geozones/{id}")
    suspend fun deleteGeozone(@Path("id") id: String): Response<GenericSuccessResponse>

    // ── 3. Сотрудники: список, добавление, активация, деактивация, удаление ──

    @GET("users")
    suspend fun getUsers(): Response<UsersListResponse>

    @POST("users")
    suspend fun createUser(@Body request: CreateUserRequest): Response<CreateUserResponse>

    /**
     * Activate and deactivate differ only in the last path segment, and both send PATCH with no
     * body.
     */
    @PATCH("users/{id}/activate")
    suspend fun activateUser(@Path("id") id: String): Response<GenericSuccessResponse>

    @PATCH("users/{id}/deactivate")
    suspend fun deactivateUser(@Path("id") id: String): Response<GenericSuccessResponse>

    /**
     * Same path as activate and deactivate without the suffix, but sent as DELETE.
     */
    @DELETE("users/{id}")
    suspend fun deleteUser(@Path("id") id: String): Response<GenericSuccessResponse>

    // ── 4. Табель смен ──

    @GET("reports/timelogs")
    suspend fun getTimeLogsReport(
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null,
        @Query("user_id") userId: String? = null
    ): Response<TimeLogsReportResponse>
}

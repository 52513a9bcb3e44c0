// Stand-in for the LanvaFen backend server, which can't be had here.
// A small working HTTP server on 127.0.0.1 (port chosen at start) serving the routes of data/api/*ApiService.kt under /api/,
// with the app's own JSON models and in-memory data loaded from backend-seed.json on the class path.
// Seed logins (login / password):
//   admin    / admin123   ADMIN (all rights)
//   manager  / manager123 MANAGER (sites, new workers, reports: yes; activate/deactivate/delete workers: no)
//   worker   / worker123  WORKER, active, assigned to site "Офис" (geo-office)
//   worker2  / worker123  WORKER, deactivated (login gives 403)
package dev.lanvafen.stubs

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.lanvafen.data.api.models.*
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StubBackend {
    val companies = CopyOnWriteArrayList<StubCompany>()
    val users = CopyOnWriteArrayList<StubUser>()
    val geozones = CopyOnWriteArrayList<StubGeozone>()
    val timeLogs = CopyOnWriteArrayList<StubTimeLog>()
    val events = CopyOnWriteArrayList<StubEvent>()
    val broadcasts = CopyOnWriteArrayList<StubBroadcast>()
    val explanations = CopyOnWriteArrayList<StubExplanation>()

    /**
     * Tokens live only in this map. They never expire and are gone once this object is gone, and
     * deleteUser removes every token of the deleted user.
     */
    private val tokens = ConcurrentHashMap<String, String>() // token -> user id
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private var server: HttpServer? = null
    private val isoFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    private class Seed(
        val companies: List<StubCompany> = emptyList(),
        val users: List<StubUser> = emptyList(),
        val geozones: List<StubGeozone> = emptyList(),
        val broadcasts: List<StubBroadcast> = emptyList(),
    )

    private class HttpError(val code: Int, message: String) : Exception(message)

    private class Part(val fileName: String?, val bytes: ByteArray) {
        val text get() = String(bytes, Charsets.UTF_8)
    }

    init {
        val stream = javaClass.classLoader.getResourceAsStream("backend-seed.json")
            ?: error("backend-seed.json is not on the class path")
        val seed = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
            .fromJson(stream.reader(Charsets.UTF_8).use { it.readText() }, Seed::class.java)
        companies += seed.companies; users += seed.users; geozones += seed.geozones; broadcasts += seed.broadcasts
    }

    /** Starts listening and returns the base URL for the app's server setting, e.g. "http://127.0.0.1:PORT/api/". */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/api/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/api/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Only a test's own call does this: every later call of the company's users gets HTTP 402. */
    fun freezeCompany(companyId: String) {
        companies.first { it.id == companyId }.isFrozen = true
    }

    // ── Dispatch ──

    private fun fail(code: Int, message: String): Nothing = throw HttpError(code, message)

    /**
     * Synchronized, so requests are served one at a time and each route's check-then-change steps
     * on the shared lists do not interleave with another request.
     */
    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            200 to route(ex)
        } catch (e: HttpError) {
            // An HttpError keeps its own status code and message in the error envelope.
            e.code to GenericSuccessResponse(false, ApiError(e.message))
        } catch (e: Exception) {
            // Any other exception, such as malformed JSON or a field of the wrong type, becomes
            // HTTP 400 with one generic message.
            400 to GenericSuccessResponse(false, ApiError("Некорректный запрос"))
        }
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange): Any {
        val path = ex.requestURI.path.removePrefix("/api/").trim('/').split('/')
        val m = ex.requestMethod
        val body = ex.requestBody.readBytes()
        if (path == listOf("auth", "login") && m == "POST") return login(json(body, LoginRequest::class.java))
        val user = authenticate(ex)
        val company = companyOf(user)
        return when {
            m == "GET" && path == listOf("geozones", "my") ->
                GeozonesResponse(true, geozones.filter { it.id in user.geozoneIds }.map { it.toDto() }, null)
            m == "GET" && path == listOf("geozones") ->
                GeozonesResponse(true, geozones.filter { it.companyId == company.id }.map { it.toDto() }, null)
            m == "POST" && path == listOf("geozones") -> createGeozone(user, company, json(body, CreateGeozoneRequest::class.java))
            m == "DELETE" && path.size == 2 && path[0] == "geozones" -> deleteGeozone(user, company, path[1])
            m == "POST" && path == listOf("timelogs", "checkin") -> checkIn(user, company, json(body, CheckInRequest::class.java))
            m == "POST" && path == listOf("timelogs", "checkout") -> checkOut(user, json(body, CheckOutRequest::class.java))
            m == "GET" && path == listOf("timelogs", "active") ->
                TimeLogResponse(true, timeLogs.firstOrNull { it.userId == user.id && it.endTime == null }?.toDto(), null)
            m == "POST" && path == listOf("timelogs", "events", "batch") -> eventsBatch(user, json(body, ShiftEventsBatchRequest::class.java))
            m == "GET" && path == listOf("users", "company") -> { requireRole(user); CompanyInfoResponse(true, company.toDto(), null) }
            m == "GET" && path == listOf("users") -> {
                requireRole(user)
                UsersListResponse(true, users.filter { it.companyId == company.id }.map { it.toListItem() }, null)
            }
            m == "POST" && path == listOf("users") -> createUser(user, company, json(body, CreateUserRequest::class.java))
            m == "PATCH" && path.size == 3 && path[0] == "users" && path[2] in setOf("activate", "deactivate") ->
                setActive(user, company, path[1], path[2] == "activate")
            m == "DELETE" && path.size == 2 && path[0] == "users" -> deleteUser(user, company, path[1])
            m == "GET" && path == listOf("reports", "timelogs") -> report(user, company, query(ex))
            m == "GET" && path == listOf("broadcasts", "mobile") -> BroadcastsResponse(true,
                broadcasts.filter { it.companyId == company.id }.sortedByDescending { it.createdAt }
                    .map { BroadcastDto(it.id, it.title, it.message, it.createdAt) }, null)
            m == "POST" && path == listOf("explanations") -> explanation(user, ex.requestHeaders.getFirst("Content-Type"), body)
            else -> fail(404, "Метод не найден")
        }
    }

    private fun <T> json(body: ByteArray, type: Class<T>): T =
        gson.fromJson(String(body, Charsets.UTF_8), type) ?: fail(400, "Пустое тело запроса")

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    // ── Auth, licence, rights ──

    private fun login(req: LoginRequest): LoginResponse {
        val user = users.firstOrNull { it.login == req.login && it.password == req.password }
            ?: fail(401, "Неверный логин или пароль")
        companyOf(user)
        if (!user.isActive) fail(403, "Учетная запись деактивирована администратором")
        // 32 random bytes written as two lowercase hex digits each give a 64-character token.
        val token = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = user.id
        return LoginResponse(true, LoginData(token, user.toUserDto()), null)
    }

    private fun authenticate(ex: HttpExchange): StubUser {
        val header = ex.requestHeaders.getFirst("Authorization") ?: fail(401, "Требуется авторизация")
        val userId = tokens[header.removePrefix("Bearer ").trim()] ?: fail(401, "Недействительный токен")
        val user = users.firstOrNull { it.id == userId } ?: fail(401, "Пользователь не найден")
        if (!user.isActive) { companyOf(user); fail(403, "Учетная запись деактивирована администратором") }
        return user
    }

    /** The licence check: HTTP 402 for a frozen company or one whose expires_at is past. */
    private fun companyOf(user: StubUser): StubCompany {
        val c = companies.firstOrNull { it.id == user.companyId } ?: fail(402, "Компания не найдена")
        if (c.isFrozen) fail(402, "Доступ компании заморожен. Обратитесь к администратору.")
        val expires = c.expiresAt?.let { parseStart(it) }
        if (expires != null && expires.isBefore(Instant.now())) fail(402, "Срок действия лицензии истек")
        return c
    }

    private fun requireRole(user: StubUser) {
        if (user.role != "ADMIN" && user.role != "MANAGER") fail(403, "Недостаточно прав")
    }

    private fun requirePermission(user: StubUser, allowed: (ManagerPermissionsDto) -> Boolean) {
        requireRole(user)
        if (user.role == "MANAGER" && user.permissions?.let(allowed) != true) fail(403, "Недостаточно прав")
    }

    // ── Sites ──

    private fun createGeozone(user: StubUser, company: StubCompany, req: CreateGeozoneRequest): CreateGeozoneResponse {
        requirePermission(user) { it.canManageGeozones }
        if (req.name.isBlank()) fail(400, "Укажите название геозоны")
        if (req.latitude !in -90.0..90.0 || req.longitude !in -180.0..180.0) fail(400, "Некорректные координаты")
        if (req.radiusMeters <= 0f) fail(400, "Радиус должен быть больше нуля")
        val max = company.maxGeozones
        if (max != null && geozones.count { it.companyId == company.id } >= max) fail(403, "Достигнут лимит геозон по тарифу")
        val zone = StubGeozone(UUID.randomUUID().toString(), company.id, req.name.trim(), req.latitude, req.longitude,
            req.radiusMeters, ((req.bssidAnchors as List<String>?) ?: emptyList()).map { it.trim().lowercase() }.filter { it.isNotEmpty() })
        geozones += zone
        return CreateGeozoneResponse(true, zone.toDto(), null)
    }

    private fun deleteGeozone(user: StubUser, company: StubCompany, id: String): GenericSuccessResponse {
        requirePermission(user) { it.canManageGeozones }
        val zone = geozones.firstOrNull { it.id == id && it.companyId == company.id } ?: fail(404, "Геозона не найдена")
        if (timeLogs.any { it.geozoneId == id && it.endTime == null }) fail(409, "На геозоне идет активная смена")
        geozones -= zone
        users.forEach { it.geozoneIds.remove(id) }
        return GenericSuccessResponse(true, null)
    }

    // ── Shifts ──

    private fun checkIn(user: StubUser, company: StubCompany, req: CheckInRequest): TimeLogResponse {
        geozones.firstOrNull { it.id == req.geozoneId && it.companyId == company.id } ?: fail(404, "Геозона не найдена")
        if (timeLogs.any { it.userId == user.id && it.endTime == null }) fail(409, "У вас уже есть активная смена")
        val log = StubTimeLog(UUID.randomUUID().toString(), user.id, req.geozoneId, now(), req.latitude, req.longitude,
            req.accuracy, req.bssid, req.deviceInfo)
        timeLogs += log
        return TimeLogResponse(true, log.toDto(), null)
    }

    private fun checkOut(user: StubUser, req: CheckOutRequest): TimeLogResponse {
        val log = timeLogs.firstOrNull { it.userId == user.id && it.endTime == null } ?: fail(404, "Активная смена не найдена")
        val end = now()
        log.endTime = end
        // Hours come from the millisecond span. A shift from 08:00 to 16:30 gives 30,600,000 /
        // 3,600,000 = 8.5.
        log.totalHours = round2(Duration.between(Instant.parse(log.startTime), Instant.parse(end)).toMillis() / 3_600_000.0)
        log.status = "COMPLETED"
        log.endLatitude = req.latitude; log.endLongitude = req.longitude; log.endBssid = req.bssid
        return TimeLogResponse(true, log.toDto(), null)
    }

    private fun eventsBatch(user: StubUser, req: ShiftEventsBatchRequest): ShiftEventsBatchResponse {
        val items = req.events
        items.forEach {
            events += StubEvent(UUID.randomUUID().toString(), user.id, it.timeLogId, it.type, it.description,
                it.latitude, it.longitude, it.details, it.offline, it.createdAt)
        }
        return ShiftEventsBatchResponse(true, ShiftEventsBatchData(items.size), null)
    }

    // ── Staff ──

    private fun createUser(user: StubUser, company: StubCompany, req: CreateUserRequest): CreateUserResponse {
        requirePermission(user) { it.canCreateWorkers }
        val role = (req.role as String?) ?: "WORKER"
        if (req.login.isBlank() || req.password.isBlank()) fail(400, "Укажите логин и пароль")
        if (role !in setOf("WORKER", "MANAGER", "ADMIN")) fail(400, "Неизвестная роль")
        if (role != "WORKER" && user.role != "ADMIN") fail(403, "Недостаточно прав")
        if (users.any { it.login.equals(req.login.trim(), ignoreCase = true) }) fail(409, "Логин уже занят")
        if (role == "WORKER") checkWorkerLimit(company)
        val created = StubUser(UUID.randomUUID().toString(), company.id, req.login.trim(), req.password, null,
            req.firstName, req.lastName, role, true,
            when (role) {
                "ADMIN" -> ManagerPermissionsDto(true, true, true, true)
                "MANAGER" -> ManagerPermissionsDto(false, false, false, false)
                else -> null
            }, mutableListOf(), now())
        users += created
        return CreateUserResponse(true, created.toListItem(), null)
    }

    private fun target(user: StubUser, company: StubCompany, id: String): StubUser {
        requirePermission(user) { it.canDeactivateWorkers }
        val t = users.firstOrNull { it.id == id && it.companyId == company.id } ?: fail(404, "Сотрудник не найден")
        if (t.id == user.id) fail(400, "Нельзя изменить собственную учетную запись")
        if (t.role != "WORKER" && user.role != "ADMIN") fail(403, "Недостаточно прав")
        return t
    }

    private fun setActive(user: StubUser, company: StubCompany, id: String, active: Boolean): GenericSuccessResponse {
        val t = target(user, company, id)
        if (active && !t.isActive && t.role == "WORKER") checkWorkerLimit(company)
        t.isActive = active
        return GenericSuccessResponse(true, null)
    }

    private fun deleteUser(user: StubUser, company: StubCompany, id: String): GenericSuccessResponse {
        val t = target(user, company, id)
        users -= t
        tokens.values.removeAll { it == t.id }
        return GenericSuccessResponse(true, null)
    }

    private fun activeWorkers(company: StubCompany) = users.count { it.companyId == company.id && it.role == "WORKER" && it.isActive }

    private fun checkWorkerLimit(company: StubCompany) {
        val max = company.maxWorkers
        if (max != null && activeWorkers(company) >= max) fail(403, "Достигнут лимит сотрудников по тарифу")
    }

    // ── Report ──

    private fun report(user: StubUser, company: StubCompany, q: Map<String, String>): TimeLogsReportResponse {
        requirePermission(user) { it.canViewReports }
        val from = q["start_date"]?.takeIf { it.isNotBlank() }?.let { parseStart(it) }
        // A date as end_date takes in its whole day; an instant is taken in itself.
        val to = q["end_date"]?.takeIf { it.isNotBlank() }
            ?.let { if (it.length == 10) parseStart(it).plus(Duration.ofDays(1)) else parseStart(it).plusNanos(1) }
        val userId = q["user_id"]?.takeIf { it.isNotBlank() }
        val staff = users.filter { it.companyId == company.id }.associateBy { it.id }
        // A log counts when its start is at or after from and before to. With end_date
        // "2026-03-02", to is 2026-03-03T00:00Z, so a shift starting at 2026-03-02T23:59Z is
        // included.
        val logs = timeLogs.filter { log ->
            val start = Instant.parse(log.startTime)
            log.userId in staff && (userId == null || log.userId == userId) &&
                (from == null || !start.isBefore(from)) && (to == null || start.isBefore(to))
        }.sortedByDescending { it.startTime }
        val sessions = logs.map { log ->
            val u = staff.getValue(log.userId)
            TimeLogSessionDto(log.id, log.userId, log.geozoneId, log.startTime, log.endTime, log.totalHours,
                log.endTime?.let { Duration.between(Instant.parse(log.startTime), Instant.parse(it)).toMinutes().toInt() }, log.status,
                UserSummaryDto(u.id, u.login, u.firstName, u.lastName, u.role),
                geozones.firstOrNull { it.id == log.geozoneId }?.let { GeozoneSummaryDto(it.id, it.name) })
        }
        // Open shifts add 0 to a user's total. Logs of 8.5, 1.25 and an open one give 9.75 hours
        // over 3 shifts.
        val summary = logs.groupBy { it.userId }.map { (id, list) ->
            TimeLogSummaryItemDto(id, round2(list.sumOf { it.totalHours ?: 0.0 }), list.size)
        }
        return TimeLogsReportResponse(true, TimeLogsReportData(summary, sessions), null)
    }

    // ── Explanations (multipart/form-data, parsed here) ──

    private fun explanation(user: StubUser, contentType: String?, body: ByteArray): ExplanationResponse {
        val parts = parseMultipart(contentType ?: "", body)
        val title = parts["title"]?.text?.trim().orEmpty()
        val comment = parts["comment"]?.text?.trim().orEmpty()
        val timeLogId = parts["time_log_id"]?.text?.trim().orEmpty()
        if (title.isEmpty() || comment.isEmpty()) fail(400, "Укажите заголовок и текст объяснительной")
        timeLogs.firstOrNull { it.id == timeLogId && it.userId == user.id } ?: fail(404, "Смена не найдена")
        val file = parts["file"]?.takeIf { it.fileName != null }
        explanations += StubExplanation(UUID.randomUUID().toString(), user.id, timeLogId, title, comment,
            file?.fileName, file?.bytes?.size?.toLong(), now())
        return ExplanationResponse(true, null)
    }

    private fun parseMultipart(contentType: String, body: ByteArray): Map<String, Part> {
        if (!contentType.startsWith("multipart/form-data", ignoreCase = true)) fail(400, "Ожидается multipart/form-data")
        val boundary = contentType.substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
        if (boundary.isEmpty()) fail(400, "Ожидается multipart/form-data")
        // ISO-8859-1 maps every byte to one char, so file bytes survive the string split unchanged.
        val raw = String(body, Charsets.ISO_8859_1)
        val parts = mutableMapOf<String, Part>()
        // drop(1) skips the preamble before the first boundary, and a chunk that starts with "--"
        // follows the closing delimiter, so parsing stops there.
        for (chunk in raw.split("--$boundary").drop(1)) {
            if (chunk.startsWith("--")) break
            val headEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val head = String(chunk.substring(0, headEnd).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            val disposition = head.lines().firstOrNull { it.startsWith("content-disposition", ignoreCase = true) } ?: continue
            val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)?.takeIf { it.isNotEmpty() }
            // A part's data starts after the blank line and loses the CRLF that comes before the
            // next boundary. A repeated field name keeps only its last part.
            parts[name] = Part(fileName, chunk.substring(headEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
        return parts
    }

    // ── Mapping and time ──

    /** Same form as the app's own timestamps, e.g. "2026-01-01T08:00:00.000Z". */
    private fun now(): String = isoFormat.format(Instant.now())
    /**
     * Rounds to two decimals through Math.round on v * 100, so 9.7499 gives 975 and then 9.75.
     */
    private fun round2(v: Double) = Math.round(v * 100) / 100.0

    /** A date "yyyy-MM-dd" means its start (UTC); anything longer is an ISO-8601 instant. */
    private fun parseStart(s: String): Instant = try {
        if (s.length == 10) LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC) else Instant.parse(s)
    } catch (e: Exception) {
        fail(400, "Некорректная дата: $s")
    }

    private fun StubGeozone.toDto() = GeozoneDto(id, name, latitude, longitude, radiusMeters, bssidAnchors)
    private fun StubTimeLog.toDto() = TimeLogDto(id, geozoneId, startTime, endTime, totalHours, status, latitude, longitude)
    private fun StubUser.toUserDto() = UserDto(id, login, email, firstName, lastName, role, companyId, isActive, permissions)
    private fun StubUser.toListItem() =
        UserListItemDto(id, login, email, firstName, lastName, role, isActive, permissions, companyId, createdAt)
    private fun StubCompany.toDto() = CompanyInfoDto(id, name, subscriptionTier, expiresAt, isFrozen, maxWorkers, maxGeozones,
        activeWorkers(this), geozones.count { it.companyId == id }, createdAt)
}

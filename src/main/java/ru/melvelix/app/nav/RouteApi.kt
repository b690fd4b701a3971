/*
 * Builds a road route between two points by posting them to the route server and turning its JSON
 * answer into a NavLine. build gets a bearer token from ChatClient, sends one POST on the IO
 * dispatcher, then passes the status code and raw body to parse. Each failure on that path, from
 * no sign-in to a refused route, surfaces as a RouteError with a user-facing message. hintText and
 * hintArrow are plain lookups over the hint codes parse produces.
 */
package ru.melvelix.app.nav

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.melvelix.app.chat.ChatClient
import ru.melvelix.app.chat.ChatError
import java.util.concurrent.TimeUnit

object RouteApi {
    /** Scheme and host of the route server; settable, as Api.base is. */
    var base = "https://maps-service.example"

    private val json = Json { ignoreUnknownKeys = true }

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(80, TimeUnit.SECONDS)
        .build()

    // Построить маршрут между двумя точками. 1 запрос сервера.
    suspend fun build(mode: NavMode, fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): NavLine {
        // A ChatError with code "auth" gets the sign-in message, other ChatErrors keep their own
        // message, and any other exception becomes the no-connection message.
        val bearer = try {
            ChatClient.bearer()
        } catch (e: ChatError) {
            throw RouteError(if (e.code == "auth") "Маршруты по дорогам доступны после входа в Кабинете" else (e.message ?: "нет связи"))
        } catch (e: Exception) {
            throw RouteError("Нет связи с сервером маршрутов")
        }
        val body = buildJsonObject {
            put("mode", mode.key)
            put("points", buildJsonArray {
                // Points go out as [longitude, latitude], the order parse reads back, so swapping
                // them would misplace the route.
                add(buildJsonArray { add(JsonPrimitive(fromLon)); add(JsonPrimitive(fromLat)) })
                add(buildJsonArray { add(JsonPrimitive(toLon)); add(JsonPrimitive(toLat)) })
            })
        }.toString()

        // Only network exceptions are caught; an HTTP error status still returns its code and body
        // so parse can pick the message.
        val (code, text) = withContext(Dispatchers.IO) {
            val req = Request.Builder().url("$base/api/route.php")
                .header("Authorization", "Bearer $bearer")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            try {
                // A missing body becomes an empty string, which then fails JSON parsing and yields
                // the status-based error.
                http.newCall(req).execute().use { it.code to (it.body?.string() ?: "") }
            } catch (e: Exception) {
                throw RouteError("Нет связи с сервером маршрутов")
            }
        }
        return parse(code, text)
    }

    // Разбор ответа сервера.
    // «Сервер недоступен» — только для 502/503, для прочего не-JSON — «ошибка сервера» с кодом.
    fun parse(code: Int, text: String): NavLine {
        // Malformed text and JSON that is not an object both become null here.
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        if (obj == null) {
            throw RouteError(when (code) {
                502, 503 -> "Сервер маршрутов недоступен"
                else -> "Ошибка сервера маршрутов ($code)"
            })
        }
        // ok is compared as text, so both true and "true" pass; a missing field counts as failure.
        val ok = obj["ok"]?.jsonPrimitive?.content == "true"
        if (!ok) {
            val err = obj["error"]?.jsonPrimitive?.contentOrNull
            throw RouteError(err ?: "Не удалось проложить маршрут")
        }
        // Missing coords act as an empty list and reach the two-point check; non-numeric values
        // become 0.0.
        val coords = obj["coords"]?.jsonArray ?: JsonArray(emptyList())
        val lats = DoubleArray(coords.size); val lons = DoubleArray(coords.size)
        coords.forEachIndexed { i, c ->
            val a = c.jsonArray
            lons[i] = a[0].jsonPrimitive.doubleOrNull ?: 0.0
            lats[i] = a[1].jsonPrimitive.doubleOrNull ?: 0.0
        }
        // Requiring two points also keeps the clamp range below non-empty.
        if (coords.size < 2) throw RouteError("Не удалось проложить маршрут")
        // Entries that are not arrays or lack an integer index or command are dropped, and a
        // missing exit is 0. With three coords, [7, 5] becomes RouteHint(2, 5, 0).
        val hints = (obj["hints"] as? JsonArray)?.mapNotNull { h ->
            val a = h as? JsonArray ?: return@mapNotNull null
            val t = a.getOrNull(0)?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
            val cmd = a.getOrNull(1)?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
            val ex = a.getOrNull(2)?.jsonPrimitive?.intOrNull ?: 0
            // Индекс точки ограничивается диапазоном coords.
            RouteHint(t.coerceIn(0, coords.size - 1), cmd, ex)
        } ?: emptyList()
        // Length and snap distance default to 0.0, while time and ascent stay null when omitted.
        return NavLine(
            lats, lons,
            obj["length_m"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
            obj["time_s"]?.jsonPrimitive?.doubleOrNull,
            obj["ascend_m"]?.jsonPrimitive?.intOrNull,
            obj["snap_end_m"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
            hints,
            obj["attribution"]?.jsonPrimitive?.contentOrNull
        )
    }

    // Фраза для речевой подсказки по коду манёвра. null — для неизвестного кода.
    fun hintText(h: RouteHint): String? = when (h.cmd) {
        1 -> "прямо"
        2 -> "поверните налево"
        3 -> "плавно налево"
        4 -> "резко налево"
        5 -> "поверните направо"
        6 -> "плавно направо"
        7 -> "резко направо"
        8 -> "держитесь левее"
        9 -> "держитесь правее"
        10, 11, 15 -> "развернитесь"
        // With exit 2 this reads "на круговом движении — 2-й съезд"; exit 0 omits the number.
        13, 14 -> if (h.exit > 0) "на круговом движении — ${h.exit}-й съезд" else "круговое движение"
        16 -> "дальше по прямой"
        17 -> "съезд налево"
        18 -> "съезд направо"
        100 -> "финиш маршрута"
        else -> null
    }

    // Стрелка манёвра по коду подсказки.
    fun hintArrow(cmd: Int): String = when (cmd) {
        2, 4, 17 -> "↰"             // налево
        5, 7, 18 -> "↱"             // направо
        3, 8 -> "↖"                 // левее
        6, 9 -> "↗"                 // правее
        10, 11, 15 -> "↶"           // разворот
        13, 14 -> "⟳"               // круговое
        // Codes 1, 16 and any unlisted code get the straight arrow.
        100 -> "⚑"
        else -> "↑"                 // прямо
    }
}

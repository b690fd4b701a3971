/*
 * Stand-in: the app's own server (data/Api.kt, `Api.base`), which can't be had here. A MockWebServer on 127.0.0.1
 * whose dispatcher computes each answer from the request and keeps its own small data: accounts made through
 * register.php, the tokens that login.php hands out (checked on the Bearer header), the profile at the blank path of
 * me() and setNickname() (told apart by method), and its news, support text and resources. Its map catalogue: a few
 * maps in several of the app's ten categories, listed by maps.php (by `category=` and by the search text, which the app
 * sends with no parameter name), each with a preview image it draws (one solid square); download.php hands a signed-in
 * user the URL of the map's .kvmap file (written by KvmapWriter and served under /files/) and the map's key. Its star
 * catalogue (sky.php?action=catalog, the data in SkyStars) is sent with the server's clock, to the asked magnitude. board.php
 * and the board's photos are answered by BoardPhp, with the signed-in account of the Bearer token.
 */
package ru.melvelix.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object AppServer : Dispatcher() {
    internal class Account(val id: Int, val email: String, val password: String, val name: String, var nickname: String,
                          val createdAt: String)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, Account>()

    /** The seller of the board's own ads, an account like any other. */
    internal val boardSeller = Account(1, "semenych@board.example", "semenych1", "Семёныч", "Семёныч", "2024-05-12")
        .also { accounts[it.email] = it }

    private val news = listOf(
        Triple("Открыт раздел «Полезные ресурсы»", "Справочники и архивы для поисковиков собраны в одном месте.", "2026-12-01"),
        Triple("Новые карты Шуберта", "В каталог добавлены листы трёхвёрстной карты.", "2026-11-20"),
    )
    private val resources = listOf(
        listOf("Архивные фонды", "Архивы", "Где искать межевые планы и описи.", "https://archive.example/fonds"),
        listOf("Справочник монет", "Нумизматика", "Годы, тиражи и редкость монет России.", "https://coins.example/catalog"),
    )

    /** A catalogue map: id, name, category key and title, size, description, and the box (W, S, E, N) its file covers. */
    private class CatMap(val id: Int, val name: String, val category: String, val title: String, val sizeMb: Double,
                         val description: String, val box: List<Double>)

    private val maps = listOf(
        CatMap(101, "Трёхвёрстовка Тульской губернии 1860", "shubert3v", "Трёхвёрстовка Шуберта", 48.5,
            "Военно-топографическая съёмка, три версты в дюйме.", listOf(37.4, 53.9, 37.9, 54.3)),
        CatMap(102, "Трёхвёрстовка Калужской губернии 1850", "shubert3v", "Трёхвёрстовка Шуберта", 36.0,
            "Листы Калужской губернии с дорогами и урочищами.", listOf(36.0, 54.4, 36.5, 54.7)),
        CatMap(201, "ПГМ Рязанского уезда 1790", "mezhevanie", "Генеральное межевание", 12.2,
            "План генерального межевания: дачи, пустоши, селения.", listOf(39.5, 54.5, 39.9, 54.8)),
        CatMap(202, "ПГМ Каширского уезда 1784", "mezhevanie", "Генеральное межевание", 9.5,
            "Межевой план уезда с границами владений.", listOf(38.0, 54.7, 38.4, 55.0)),
        CatMap(301, "РККА Подмосковье 1941", "topo1875", "Военная топография 1875–1941", 22.0,
            "Топографическая карта Генштаба РККА.", listOf(37.0, 55.5, 37.5, 55.9)),
        CatMap(401, "AMS Смоленск 1943", "usarmy", "Американские карты 1938–1955", 30.8,
            "Съёмка армии США, серия N501.", listOf(31.8, 54.6, 32.3, 55.0)),
        CatMap(501, "План окрестностей Коломны", "misc", "Разные карты", 5.1,
            "Одиночный лист без даты.", listOf(38.6, 55.0, 38.9, 55.2)),
    )
    private val keys = ConcurrentHashMap<Int, String>()
    private val files = ConcurrentHashMap<Int, ByteArray>()
    internal var base = ""

    /** Starts the server on 127.0.0.1 and returns its base address (no trailing slash, as Api.base is joined). */
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}".also { base = it }
    }

    private fun color(m: CatMap) = Color.HSVToColor(floatArrayOf((m.id * 67 % 360).toFloat(), 0.45f, 0.8f))

    /** maps.php: `category=<key>`, and any part with no name is the search text. */
    private fun catalogue(query: String?): MockResponse {
        val parts = query.orEmpty().split('&').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val category = parts.firstOrNull { it.startsWith("category=") }?.substringAfter('=')
        val text = parts.filterNot { it.startsWith("category=") }.joinToString(" ").trim()
        val found = maps.filter { (category == null || it.category == category) && it.name.contains(text, ignoreCase = true) }
        return reply(200, buildJsonObject {
            put("ok", true); put("count", found.size)
            put("maps", buildJsonArray {
                found.forEach { m ->
                    add(buildJsonObject {
                        put("id", m.id); put("name", m.name); put("category", m.category); put("category_title", m.title)
                        put("size_mb", m.sizeMb); put("is_sub", false); put("description", m.description)
                        put("preview", "$base/previews/${m.id}.png")
                    })
                }
            })
        })
    }

    /** download.php?id=N for a signed-in user: the file's URL, the map's key and the file's size. */
    private fun download(request: RecordedRequest): MockResponse {
        tokens[request.getHeader("Authorization")?.removePrefix("Bearer ").orEmpty()] ?: return reply(401, fail("Нужен вход"))
        val m = maps.firstOrNull { it.id == request.requestUrl?.queryParameter("id")?.toIntOrNull() }
            ?: return reply(200, fail("Нет такой карты"))
        return reply(200, buildJsonObject {
            put("ok", true); put("id", m.id); put("url", "$base/files/${m.id}.kvmap"); put("k_map", keyOf(m))
            put("size_bytes", fileOf(m).size.toLong())
        })
    }

    private fun keyOf(m: CatMap) = keys.getOrPut(m.id) { KvmapWriter.newKey() }
    private fun fileOf(m: CatMap) = files.getOrPut(m.id) {
        KvmapWriter.write(m.id, keyOf(m), m.box[0], m.box[1], m.box[2], m.box[3], 8..12, color(m))
    }

    /** The preview (/previews/N.png) or the .kvmap file (/files/N.kvmap) of a catalogue map. */
    private fun served(path: String): MockResponse? {
        val m = Regex("/(previews|files)/(\\d+)\\.(png|kvmap)").matchEntire(path) ?: return null
        val map = maps.firstOrNull { it.id == m.groupValues[2].toInt() } ?: return null
        if (m.groupValues[1] == "files") return MockResponse().setHeader("Content-Type", "application/octet-stream")
            .setBody(Buffer().write(fileOf(map)))
        val bmp = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888).also { Canvas(it).drawColor(color(map)) }
        val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        if (path == "/api/board.php" || path.startsWith("/board/"))
            return BoardPhp.dispatch(request, request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] })
        val body = request.body.readUtf8()
        val args = if (request.method == "POST") runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() else null
        served(request.requestUrl?.encodedPath.orEmpty())?.let { return it }
        return when (request.requestUrl?.encodedPath) {
            "/api/maps.php" -> catalogue(request.requestUrl?.encodedQuery)
            "/api/download.php" -> download(request)
            "/api/sky.php" -> request.requestUrl?.takeIf { it.queryParameter("action") == "catalog" }
                ?.let { reply(200, SkyStars.catalog(it.queryParameter("mag")?.toDoubleOrNull() ?: 6.0)) } ?: reply(400, fail("Нет такого действия"))
            "/api/login.php" -> login(args ?: return reply(400, fail("Нужен JSON")))
            "/api/register.php" -> register(args ?: return reply(400, fail("Нужен JSON")))
            "/api/news.php" -> reply(200, buildJsonObject {
                put("ok", true)
                put("news", buildJsonArray {
                    news.forEachIndexed { i, (title, text, date) ->
                        add(buildJsonObject { put("id", i + 1); put("title", title); put("body", text); put("date", date) })
                    }
                })
            })
            "/api/support.php" -> reply(200, buildJsonObject {
                put("ok", true); put("title", "Помочь проекту")
                put("body", "Сервер и разработка живут на пожертвования. Перевод — по номеру карты ниже.")
                put("card", "0000 1111 2222 3333"); put("bank", "Банк-заглушка")
            })
            "/api/resources.php" -> reply(200, buildJsonObject {
                put("ok", true)
                put("items", buildJsonArray {
                    resources.forEachIndexed { i, (title, category, summary, url) ->
                        add(buildJsonObject {
                            put("id", i + 1); put("title", title); put("category", category); put("summary", summary)
                            put("url", url); put("updated_at", "2026-12-0${i + 1}")
                        })
                    }
                })
            })
            // me() and setNickname() both send the blank path "": GET reads the profile, POST renames.
            "/" -> {
                val acc = tokens[request.getHeader("Authorization")?.removePrefix("Bearer ").orEmpty()]
                    ?: return reply(401, fail("Нужен вход"))
                if (request.method == "POST") {
                    val nick = args?.get("nickname")?.jsonPrimitive?.content?.trim().orEmpty()
                    if (nick.isEmpty()) return reply(200, fail("Никнейм не может быть пустым"))
                    if (accounts.values.any { it !== acc && it.nickname.equals(nick, true) }) return reply(200, fail("Никнейм занят"))
                    acc.nickname = nick
                }
                reply(200, me(acc))
            }
            else -> reply(404, fail("Нет такого адреса"))
        }
    }

    private fun login(args: JsonObject): MockResponse {
        val acc = accounts[str(args, "email").lowercase()]
        if (acc == null || acc.password != args["password"]?.jsonPrimitive?.content) return reply(200, fail("Неверный email или пароль"))
        return reply(200, signIn(acc))
    }

    private fun register(args: JsonObject): MockResponse {
        val email = str(args, "email").lowercase()
        val password = args["password"]?.jsonPrimitive?.content.orEmpty()
        if (!email.contains('@') || password.length < 6) return reply(200, fail("Нужны email и пароль от 6 знаков"))
        val created = synchronized(accounts) {
            if (accounts.containsKey(email)) null
            else Account(accounts.size + 1, email, password, str(args, "name"), str(args, "name").ifBlank { email.substringBefore('@') },
                SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())).also { accounts[email] = it }
        } ?: return reply(200, fail("Такой email уже зарегистрирован"))
        return reply(200, signIn(created))
    }

    private fun signIn(acc: Account): JsonObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = acc
        return buildJsonObject { put("ok", true); put("token", token); put("user_id", acc.id); put("nickname", acc.nickname) }
    }

    private fun me(acc: Account) = buildJsonObject {
        put("ok", true); put("id", acc.id); put("email", acc.email); put("nickname", acc.nickname)
        put("name", acc.name); put("created_at", acc.createdAt)
    }

    private fun str(args: JsonObject, key: String) = args[key]?.jsonPrimitive?.content?.trim().orEmpty()
    internal fun fail(error: String) = buildJsonObject { put("ok", false); put("error", error) }
    internal fun reply(code: Int, body: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}

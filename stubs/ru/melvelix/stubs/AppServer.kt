/*
 * Stand-in: the app's own server (data/Api.kt, `Api.base`), which can't be had here. A MockWebServer on 127.0.0.1
 * whose dispatcher computes each answer from the request and keeps its own small data: accounts made through
 * register.php, the tokens that login.php hands out (checked on the Bearer header), the profile at the blank path of
 * me() and setNickname() (told apart by method), and its news, support text and resources. board.php and the board's
 * photos are answered by BoardPhp, with the signed-in account of the Bearer token.
 */
package ru.melvelix.stubs

import java.net.InetAddress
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

object AppServer : Dispatcher() {
    internal class Account(val id: Int, val email: String, val password: String, val name: String, var nickname: String,
                          val createdAt: String)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, Account>()

    /** The seller of the board's own ads, an account like any other. */
    internal val boardSeller = Account(1, "semenych@board.example", "semenych1", "Семёныч", "Семёныч", "2024-05-12")
        .also { accounts[it.email] = it }

    /** This server's own address, for the links it hands out. */
    internal var base = ""

    private val news = listOf(
        Triple("Открыт раздел «Полезные ресурсы»", "Справочники и архивы для поисковиков собраны в одном месте.", "2026-12-01"),
        Triple("Новые карты Шуберта", "В каталог добавлены листы трёхвёрстной карты.", "2026-11-20"),
    )
    private val resources = listOf(
        listOf("Архивные фонды", "Архивы", "Где искать межевые планы и описи.", "https://archive.example/fonds"),
        listOf("Справочник монет", "Нумизматика", "Годы, тиражи и редкость монет России.", "https://coins.example/catalog"),
    )

    /** Starts the server on 127.0.0.1 and returns its base address (no trailing slash, as Api.base is joined). */
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        base = "http://127.0.0.1:${server.port}"
        return base
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        if (path == "/api/board.php" || path.startsWith("/board/"))
            return BoardPhp.dispatch(request, request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] })
        val body = request.body.readUtf8()
        val args = if (request.method == "POST") runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() else null
        return when (request.requestUrl?.encodedPath) {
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
                val acc = tokens[request.getHeader("Authorization")?.removePrefix("Bearer ")]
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

/*
 * Keeps one chat WebSocket alive for the logged-in user. start launches a loop that trades the
 * site session token for a chat JWT over HTTP and opens the socket. The socket counts as online
 * only once a hello frame arrives. After each drop or failure the loop reconnects, with a delay
 * that doubles across consecutive failures. request sends a frame tagged with a fresh rid and
 * suspends until onMessage routes the reply with that rid back through the pending map. Other
 * frames update status, me, rulesAccepted and banInfo and are re-emitted on events. init must come
 * first: start does nothing without it, and bearer reads appCtx.
 */
package ru.melvelix.app.chat

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ru.melvelix.app.data.Session

// Чат-клиент Android: JWT по сессии, WebSocket к /ws с переподключением,
// rid-запросы, исходящая очередь и живой список событий.
object ChatClient {
    private const val TAG = "ChatClient"

    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * A read timeout of 0 turns it off, so a quiet socket is not dropped for silence. The
     * 25-second ping lets OkHttp notice a dead link and fail the socket instead.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    /**
     * SupervisorJob keeps a failed child, such as an Outbox flush, from cancelling the connect
     * loop or other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var appCtx: Context

    /**
     * These are Compose state with private setters, so composables reading them recompose when the
     * loop, the socket callbacks, ensureJwt, reset or acceptRules change them.
     */
    var status by mutableStateOf(ChatStatus.OFFLINE)
        private set
    var me by mutableStateOf<ChatUser?>(null)
        private set
    /**
     * Starts true and is overwritten from the session reply and from each hello frame, where an
     * absent flag counts as false.
     */
    var rulesAccepted by mutableStateOf(true)
        private set
    var banInfo by mutableStateOf<String?>(null)
        private set
    // Общее число непрочитанных.
    var unreadTotal by mutableIntStateOf(0)

    // Живые события сервера — экраны подписываются.
    private val _events = MutableSharedFlow<JsonObject>(replay = 0, extraBufferCapacity = 256)
    /**
     * Carries every server frame that is not a rid reply, after onMessage has applied its state
     * changes; with replay 0 a frame emitted while nobody collects is lost.
     */
    val events: SharedFlow<JsonObject> = _events

    /**
     * Cleared on any sign of a rejected token: a 401 from the session endpoint, a socket upgrade
     * refused with 400 or 401, an error frame with code auth, or reset. The next ensureJwt then
     * fetches a new token.
     */
    private var jwt: String? = null
    /**
     * Unix seconds, compared with currentTimeMillis / 1000 in ensureJwt.
     */
    private var jwtExp = 0L
    private var ws: WebSocket? = null
    private var loopJob: Job? = null
    /**
     * Request ids start at 1 and only grow; replies are matched to their requests by this id.
     */
    private val rid = AtomicInteger(0)
    /**
     * Maps rid to its waiter. request adds and removes its own entry, onMessage completes it, and
     * failPending fails and clears every entry when a link ends.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    /**
     * Set by start and cleared by stop; the loop checks it before each attempt and again before
     * each backoff delay.
     */
    @Volatile private var wanted = false
    @Volatile private var connectedSignal: CompletableDeferred<Unit>? = null

    // Срабатывает один раз: запоминает applicationContext и готовит очередь, кэш и файлы.
    fun init(ctx: Context) {
        // A second call is ignored, so the first application context is kept.
        if (!::appCtx.isInitialized) {
            appCtx = ctx.applicationContext
            Outbox.init(appCtx)
            ChatCache.init(appCtx)
            ChatFiles.init(appCtx)
        }
    }

    // Поддерживать соединение.
    fun start() {
        // Before init there is no context for Session, so start silently does nothing.
        if (!::appCtx.isInitialized) return
        wanted = true
        // wanted is set first, so calling start while the loop runs just keeps that loop going
        // instead of launching a second one.
        if (loopJob?.isActive == true) return
        loopJob = scope.launch { connectLoop() }
    }

    // Остановить соединение и цикл переподключения.
    fun stop() {
        wanted = false
        // Cancelling the job makes the loop's current await or delay throw CancellationException,
        // which the loop rethrows. It therefore ends without failing pending requests or changing
        // status itself.
        loopJob?.cancel()
        ws?.close(1000, "background")
        ws = null
        // NEED_LOGIN and BANNED are left as they are, so stop does not hide them.
        if (status == ChatStatus.ONLINE || status == ChatStatus.CONNECTING) {
            status = ChatStatus.OFFLINE
        }
    }

    /**
     * Forgets the identity tied to the current session; with jwt null, the next ensureJwt fetches
     * a new token. Closing the socket completes the loop's wait on closed, so a running loop
     * reconnects as the new user after its backoff.
     */
    fun reset() {
        jwt = null
        jwtExp = 0L
        me = null
        // A ban was the signed-out user's: the next one neither sees it nor waits it out.
        banInfo = null
        if (status == ChatStatus.BANNED) status = ChatStatus.OFFLINE
        ws?.close(1000, "reset")
    }

    private suspend fun connectLoop() {
        // Delay before the next attempt: starts at 1 s, doubles per consecutive failure up to 30
        // s, and goes back to 1 s once a hello arrives.
        var backoff = 1000L
        while (wanted && scope.isActive) {
            // The session is re-read on every attempt, so a login or logout made meanwhile is
            // picked up. Without a login the loop polls every 3 s instead of backing off.
            val session = Session.get(appCtx)
            if (!session.isLoggedIn) {
                status = ChatStatus.NEED_LOGIN
                delay(3000)
                continue
            }
            if (status == ChatStatus.BANNED) {
                // при бане — пауза, затем новая попытка
                delay(30000)
                status = ChatStatus.OFFLINE
            }
            status = ChatStatus.CONNECTING
            try {
                // ensureJwt reuses a JWT that is still fresh or fetches a new one; its ChatError
                // codes auth, banned and session reach the catch below.
                ensureJwt(session.token!!)
                val closed = CompletableDeferred<Unit>()
                val opened = CompletableDeferred<Unit>()
                connectedSignal = opened
                openSocket(closed, opened)
                // A successful upgrade alone does not count: no hello within 15 s closes the
                // socket and fails the attempt. A socket failure completes opened exceptionally,
                // so the await throws here instead.
                if (withTimeoutOrNull(15000) { opened.await() } == null) {
                    ws?.close(1000, "timeout")
                    throw ChatError("offline", "нет ответа от чата")
                }
                backoff = 1000
                // онлайн: разгреб исходящую очередь, ждём обрыва
                scope.launch { Outbox.flush() }
                // Returns once onClosed or onFailure completes closed, that is, when this link
                // ends.
                closed.await()
            } catch (e: ChatError) {
                Log.w(TAG, "chat: ${e.code} ${e.message}")
                // banned comes from a 403 in ensureJwt and auth from a 401. Only an auth message
                // containing "сессия", as the default one does, moves status to NEED_LOGIN. Other
                // codes, such as session or offline, only lead to a retry.
                when (e.code) {
                    "banned" -> { status = ChatStatus.BANNED; banInfo = e.message }
                    "auth" -> {
                        jwt = null
                        if (e.message?.contains("сессия") == true) {
                            status = ChatStatus.NEED_LOGIN
                        }
                    }
                }
            } catch (e: Exception) {
                // A loop cancelled by stop() ends here: its failure path would fail the requests of the link that a
                // start() right after it has opened.
                if (e is CancellationException) throw e
                Log.w(TAG, "chat: ${e.message}")
            }
            // Every request still waiting on this link fails at once with an offline ChatError
            // instead of running into its own timeout.
            failPending("нет связи с чатом")
            // BANNED and NEED_LOGIN stay visible during the backoff; CONNECTING and ONLINE become
            // OFFLINE.
            if (status != ChatStatus.BANNED && status != ChatStatus.NEED_LOGIN) {
                status = ChatStatus.OFFLINE
            }
            // stop may have cleared wanted while this attempt ran; in that case the loop leaves
            // without waiting out the backoff.
            if (!wanted) break
            delay(backoff)
            // Example: five failures in a row wait 1, 2, 4, 8 and 16 s; the sixth would be 32 s
            // and is capped at 30 s.
            backoff = (backoff * 2).coerceAtMost(30000)
        }
    }

    /**
     * POSTs the site token to session.php and stores jwt, jwtExp, me and rulesAccepted from the
     * reply. It throws ChatError auth on 401, banned on 403, and session on any other failed or
     * malformed reply.
     */
    private suspend fun ensureJwt(siteToken: String) {
        val now = System.currentTimeMillis() / 1000
        // The token is reused until 120 s before expiry. With jwtExp 10000, a call at 9879 returns
        // early and one at 9880 fetches anew; with jwtExp 0 every call fetches.
        if (jwt != null && now < jwtExp - 120) return
        val body = buildJsonObject { put("token", siteToken) }.toString()
            .toRequestBody("application/json".toMediaType())
        // execute() blocks the thread, so the call runs on the IO dispatcher.
        val resp = withContext(Dispatchers.IO) {
            http.newCall(
                Request.Builder().url("${ChatConfig.HTTP_BASE}/api/session.php").post(body).build()
            ).execute()
        }
        resp.use {
            // A body that is not a JSON object gives null, so the error branches below fall back
            // to their default messages.
            val parsed = runCatching {
                json.parseToJsonElement(it.body?.string().orEmpty()).jsonObject
            }.getOrNull()
            when (it.code) {
                401 -> throw ChatError("auth", parsed?.str("error") ?: "сессия недействительна")
                403 -> {
                    val until = parsed?.str("banned_until")
                    val msg = buildString {
                        append(parsed?.str("error") ?: "доступ к чату ограничен")
                        // Only the first 16 characters of banned_until go into the message; the
                        // socket's banned frame is trimmed the same way.
                        if (until != null) append(" до ").append(until.take(16))
                        val reason = parsed?.str("reason")?.takeIf { r -> r.isNotBlank() }
                        if (reason != null) append(". Причина: ").append(reason)
                    }
                    throw ChatError("banned", msg)
                }
            }
            // A 2xx reply still fails unless it parses and carries ok: true.
            if (!it.isSuccessful || parsed == null || parsed.bool("ok") != true) {
                throw ChatError("session", parsed?.str("error") ?: "HTTP ${it.code}")
            }
            // str gives null when the reply has no jwt; bearer then reports that as an auth error.
            jwt = parsed.str("jwt")
            jwtExp = parsed["exp"]?.jsonPrimitive?.longOrNull ?: 0L
            // me and rulesAccepted change only when the reply has a me object. Here rules_accepted
            // is read from inside that object, while the hello frame carries it at the top level.
            parsed["me"]?.jsonObject?.let { u ->
                me = ChatUser(
                    u.int("id"),
                    u.str("nick").orEmpty(),
                    u.str("role") ?: "user",
                    u.str("dm_policy") ?: "all"
                )
                rulesAccepted = u.bool("rules_accepted") ?: false
            }
        }
    }

    private fun openSocket(closed: CompletableDeferred<Unit>, opened: CompletableDeferred<Unit>) {
        // The JWT is passed as the token query parameter of the upgrade request.
        val req = Request.Builder().url("${ChatConfig.WS_URL}?token=${jwt}").build()
        // Each attempt gets its own listener bound to its own closed and opened. Late callbacks
        // from an older socket therefore complete only that attempt's deferreds.
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not JSON objects are dropped without notice.
                val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                val r = obj["rid"]?.jsonPrimitive?.intOrNull
                // A frame with an integer rid goes only to its waiting request and never to
                // events. If that request has already timed out, no entry is found and the reply
                // is discarded.
                if (r != null) { pending.remove(r)?.complete(obj); return }
                // An error frame with code auth drops only the token. The link stays up, and the
                // next ensureJwt, on reconnect or through bearer, fetches a new one.
                when (obj.str("type")) {
                    "hello" -> {
                        // hello is the point where the link becomes ONLINE. It refreshes me and
                        // rulesAccepted, clears banInfo, and releases the loop's wait on opened.
                        obj["me"]?.jsonObject?.let { u ->
                            me = ChatUser(u.int("id"), u.str("nick").orEmpty(),
                                u.str("role") ?: "user", u.str("dm_policy") ?: "all")
                        }
                        rulesAccepted = obj.bool("rules_accepted") ?: false
                        status = ChatStatus.ONLINE
                        banInfo = null
                        opened.complete(Unit)
                    }
                    "banned" -> {
                        // This branch sets status and banInfo but does not close the socket. Once
                        // the link ends, the loop keeps BANNED and its next pass waits 30 s before
                        // retrying.
                        status = ChatStatus.BANNED
                        val until = obj.str("until")
                        val reason = obj.str("reason")
                        banInfo = buildString {
                            append("Доступ к чату ограничен")
                            if (until != null) append(" до ").append(until.take(16))
                            val why = reason?.takeIf { it.isNotBlank() }
                            if (why != null) append(". Причина: ").append(why)
                        }
                    }
                    "error" -> if (obj.str("code") == "auth") jwt = null
                }
                // While a collector is slower than the 256-frame buffer, tryEmit returns false and
                // that frame is dropped rather than suspending the socket thread.
                _events.tryEmit(obj)
            }

            // A close from the server is answered, so that onClosed follows and the loop reconnects.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Completing closed ends the loop's wait on this link.
                closed.complete(Unit)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A refused upgrade with 400 or 401 discards the JWT, so the next attempt requests
                // a new one. opened fails first, so a loop still waiting for hello stops waiting
                // at once.
                if (response?.code == 400 || response?.code == 401) jwt = null
                opened.completeExceptionally(t)
                closed.complete(Unit)
            }
        })
    }

    /**
     * A deferred that is already completed ignores the second completion, so replies that already
     * arrived are unaffected.
     */
    private fun failPending(msg: String) {
        pending.values.forEach { it.completeExceptionally(ChatError("offline", msg)) }
        pending.clear()
    }

    // Запрос по сокету с ответом по rid. Ошибка сервера → ChatError с кодом.
    suspend fun request(type: String, params: JsonObject = JsonObject(emptyMap()),
                        timeoutMs: Long = 10000): JsonObject {
        // Both a socket and ONLINE status are required; a socket that is open but has not yet sent
        // hello still rejects requests.
        val sock = ws ?: throw ChatError("offline", "нет связи с чатом")
        if (status != ChatStatus.ONLINE) throw ChatError("offline", "нет связи с чатом")
        // The entry is registered before sending, so even a reply that arrives immediately finds
        // its waiter.
        val id = rid.incrementAndGet()
        val deferred = CompletableDeferred<JsonObject>()
        pending[id] = deferred
        // params are added after rid and type, so a params key with either name replaces that
        // field in the frame.
        val frame = buildJsonObject {
            put("rid", id)
            put("type", type)
            for ((k, v) in params) put(k, v)
        }
        // send returns false when OkHttp will not queue the frame, for example once the socket is
        // closing or closed.
        if (!sock.send(frame.toString())) {
            pending.remove(id)
            throw ChatError("offline", "нет связи с чатом")
        }
        return try {
            // No reply within timeoutMs (10 s by default) is reported as offline. A reply without
            // ok: true becomes a ChatError carrying the server's code and error, or "error" and
            // "ошибка" when those are absent.
            val resp = withTimeoutOrNull(timeoutMs) { deferred.await() }
                ?: throw ChatError("offline", "нет ответа от чата")
            if (resp.bool("ok") != true) {
                throw ChatError(resp.str("code") ?: "error", resp.str("error") ?: "ошибка")
            }
            resp
        } finally {
            // Removing the entry in finally covers success, server error, timeout and cancellation
            // alike.
            pending.remove(id)
        }
    }

    /**
     * rulesAccepted becomes true only after the server confirms; a failure throws from request and
     * leaves the flag unchanged.
     */
    suspend fun acceptRules() {
        request("rules.accept")
        rulesAccepted = true
    }

    // Актуальный JWT, при необходимости обновляется по сессии.
    suspend fun bearer(): String {
        // bearer runs when a caller needs a token, outside the loop, and shares ensureJwt with it.
        // It throws auth when logged out or when the reply carried no token. ChatFiles uses it for
        // upload and download headers.
        val session = Session.get(appCtx)
        if (!session.isLoggedIn) throw ChatError("auth", "войдите в Кабинете")
        ensureJwt(session.token!!)
        return jwt ?: throw ChatError("auth", "войдите в чат заново")
    }

    /**
     * Returns the stored token without checking its expiry; null before the first successful
     * ensureJwt or after the token was discarded.
     */
    fun currentJwt(): String? = jwt
}

// ── helpers ──
fun JsonObject.str(k: String): String? =
    (this[k] as? JsonPrimitive)?.takeIf { it.isString || it.contentOrNull != null }?.contentOrNull

/**
 * int, long and dbl give 0 when the key is missing, is not a number, or does not fit the type; for
 * example, 3.5 read through int gives 0.
 */
fun JsonObject.int(k: String): Int = (this[k] as? JsonPrimitive)?.intOrNull ?: 0

fun JsonObject.long(k: String): Long = (this[k] as? JsonPrimitive)?.longOrNull ?: 0L

fun JsonObject.dbl(k: String): Double = (this[k] as? JsonPrimitive)?.doubleOrNull ?: 0.0

/**
 * Gives null rather than false when the key is missing or not a boolean, so each caller picks its
 * own default with ?:.
 */
fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull

/**
 * A missing or non-array value gives an empty array, so callers can iterate without null checks.
 */
fun JsonObject.arr(k: String): JsonArray = this[k] as? JsonArray ?: JsonArray(emptyList())

/**
 * Gives null when the key is missing or its value is not an object.
 */
fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject

/** A chat failure with its code: auth, banned, session, offline, rate, upload, download, error, or the server's own. */
class ChatError(val code: String, message: String?) : Exception(message)

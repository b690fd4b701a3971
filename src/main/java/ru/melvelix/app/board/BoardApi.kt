/*
 * Wraps the site's board endpoint: every public method builds a query string or JSON body and goes
 * through get, post or directly into call, which adds the session's bearer token, runs the
 * blocking request on the IO dispatcher and hands back the parsed reply only when it says ok.
 * Replies are decoded into BoardCategory, BoardAd, BoardPhoto or Page with the one shared lenient
 * Json, and need turns a missing required key into BoardError. Photo upload first writes a
 * compressed copy into the cache, posts it as multipart, then deletes that copy whatever the
 * outcome.
 */
package ru.melvelix.app.board

import android.content.Context
import android.net.Uri
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.melvelix.app.chat.ChatFiles
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.Session

/**
 * Доска объявлений — Bearer-клиент к /api/board.php. Ответ без ok=true
 * превращается в BoardError с текстом ошибки сайта.
 */
object BoardApi {
    /**
     * Built by list; total, page and pages fall back to 0 when the reply lacks them or holds
     * non-integers.
     */
    data class Page(val ads: List<BoardAd>, val total: Int, val page: Int, val pages: Int)

    /**
     * Unknown reply keys are skipped, and with coerceInputValues a null or unknown enum value for
     * a field that has a default takes that default instead of failing.
     */
    internal val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }
    /**
     * One client serves all calls; the two-minute write limit also covers multipart photo bodies.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(2, TimeUnit.MINUTES).build()

    /**
     * trimEnd keeps a base ending in a slash from producing a double slash before api.
     */
    internal fun url(q: String): String =
        Api.base.trimEnd('/') + "/api/board.php?" + q

    /**
     * With no stored token the request goes out without an Authorization header.
     */
    internal suspend fun call(ctx: Context, req: Request.Builder): JsonObject = withContext(Dispatchers.IO) {
        val token = Session.get(ctx).token
        if (token != null) req.header("Authorization", "Bearer $token")
        http.newCall(req.build()).execute().use { resp ->
            val body = runCatching { json.parseToJsonElement(resp.body?.string() ?: "").jsonObject }.getOrNull()
                ?: throw BoardError("нет связи с сайтом (HTTP ${resp.code})")
            // A body that is not a JSON object has already failed above with the HTTP code; here
            // ok must read as true, otherwise the site's error text, or the HTTP code when absent,
            // becomes the BoardError.
            if (body["ok"]?.jsonPrimitive?.booleanOrNull != true)
                throw BoardError(body["error"]?.jsonPrimitive?.contentOrNull ?: "ошибка (HTTP ${resp.code})")
            body
        }
    }

    private suspend fun get(ctx: Context, q: String): JsonObject =
        call(ctx, Request.Builder().url(url(q)))

    private suspend fun post(ctx: Context, action: String, body: JsonObject): JsonObject =
        call(ctx, Request.Builder().url(url("action=$action"))
            .post(body.toString().toRequestBody("application/json".toMediaType())))

    /**
     * Form encoding, so a space becomes a plus sign: "a b" gives "a+b".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** A reply without the key it must hold is the site's fault, told as a BoardError. */
    private fun JsonObject.need(key: String) = this[key] ?: throw BoardError("неполный ответ сайта: нет «$key»")

    // ---- читающие методы ----
    suspend fun categories(ctx: Context): List<BoardCategory> =
        json.decodeFromJsonElement(ListSerializer(BoardCategory.serializer()), get(ctx, "action=categories").need("categories"))

    suspend fun rules(ctx: Context): String =
        get(ctx, "action=rules")["rules"]?.jsonPrimitive?.contentOrNull ?: ""

    /**
     * Example: cat 3, q " sofa ", blank region, sort "new", page 2 gives
     * "action=list&page=2&sort=new&cat=3&q=sofa"; null cat and blank text are left out, sort is
     * always sent.
     */
    suspend fun list(ctx: Context, cat: Int?, q: String, region: String, sort: String, page: Int): Page {
        val sb = StringBuilder("action=list&page=$page&sort=").append(enc(sort))
        if (cat != null) sb.append("&cat=").append(cat)
        if (q.isNotBlank()) sb.append("&q=").append(enc(q.trim()))
        if (region.isNotBlank()) sb.append("&region=").append(enc(region.trim()))
        val b = get(ctx, sb.toString())
        return Page(
            json.decodeFromJsonElement(ListSerializer(BoardAd.serializer()), b.need("ads")),
            b["total"]?.jsonPrimitive?.intOrNull ?: 0,
            b["page"]?.jsonPrimitive?.intOrNull ?: 0,
            b["pages"]?.jsonPrimitive?.intOrNull ?: 0,
        )
    }

    suspend fun ad(ctx: Context, id: Int): BoardAd =
        json.decodeFromJsonElement(BoardAd.serializer(), get(ctx, "action=ad&id=$id").need("ad"))

    /**
     * The flag is true only when the reply holds banned as true; absent or non-boolean counts as
     * false.
     */
    suspend fun my(ctx: Context): Pair<List<BoardAd>, Boolean> {
        val b = get(ctx, "action=my")
        return json.decodeFromJsonElement(ListSerializer(BoardAd.serializer()), b.need("ads")) to
            (b["banned"]?.jsonPrimitive?.booleanOrNull == true)
    }

    // ---- пишущие ----
    suspend fun save(ctx: Context, fields: JsonObject): BoardAd =
        json.decodeFromJsonElement(BoardAd.serializer(), post(ctx, "save", fields).need("ad"))

    /**
     * Returns the status the site echoes back, or an empty string when none comes.
     */
    suspend fun setStatus(ctx: Context, id: Int, status: String): String =
        post(ctx, "status", buildJsonObject { put("id", id); put("status", status) })["status"]?.jsonPrimitive?.contentOrNull ?: ""

    /**
     * Success here means only that call did not throw; the reply is discarded.
     */
    suspend fun report(ctx: Context, id: Int, reason: String) {
        post(ctx, "report", buildJsonObject { put("id", id); put("reason", reason) })
    }

    suspend fun deletePhoto(ctx: Context, adId: Int, photoId: Int) {
        post(ctx, "photo_delete", buildJsonObject { put("ad_id", adId); put("photo_id", photoId) })
    }

    /**
     * The ids go as a JSON array in the given list order.
     */
    suspend fun photoOrder(ctx: Context, adId: Int, ids: List<Int>) {
        post(ctx, "photo_order", buildJsonObject {
            put("ad_id", adId); put("ids", buildJsonArray { ids.forEach { add(it) } })
        })
    }

    suspend fun uploadPhoto(ctx: Context, adId: Int, uri: Uri): BoardPhoto = withContext(Dispatchers.IO) {
        val dir = File(ctx.cacheDir, "board_up").apply { mkdirs() }
        val f = File(dir, "p_${System.nanoTime()}.jpg")
        try {
            // A null result from compressPhoto stops the upload with BoardError before any network
            // request.
            if (ChatFiles.compressPhoto(ctx, uri, f, 1600) == null) throw BoardError("не удалось прочитать фото")
            val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("ad_id", adId.toString())
                .addFormDataPart("file", f.name, f.asRequestBody("image/jpeg".toMediaType())).build()
            // The photo part is sent as image/jpeg under its temporary file name; the finally
            // block removes the file after success, BoardError or a network exception alike.
            json.decodeFromJsonElement(BoardPhoto.serializer(),
                call(ctx, Request.Builder().url(url("action=photo")).post(mp)).need("photo"))
        } finally { f.delete() }
    }
}

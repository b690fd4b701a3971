/*
 * Stand-in: board.php of the app's own server (AppServer, `Api.base`), the board of ads that BoardApi calls, with every
 * action it sends: categories, rules, list (category, words, region, sort, pages), ad, my, save, status, report and
 * photo upload, delete and order. Ads and photos live in memory, each ad owned by the AppServer account that saved it;
 * new ads are pending until their status changes, and only active ads are listed. A few ads of the server's own seller
 * stand from the start, their photos drawn as plain one-colour JPEGs; uploaded photos are kept as sent. Photos are
 * served at /board/photos/{id}.jpg. Moderation is not stood in: no account is banned, no ad rejected.
 */
package ru.melvelix.stubs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import ru.melvelix.stubs.AppServer.Account
import ru.melvelix.stubs.AppServer.fail
import ru.melvelix.stubs.AppServer.reply

/**
 * Every request goes through the synchronized dispatch, which seeds the seller's ads once, answers
 * photo paths before it reads the body, and rejects a JSON-typed body that does not parse with
 * 400; the other requests get an empty argument object. The categories, rules, list and ad actions
 * answer without an account, and every later action returns 401 when no account is given. The ad
 * list, report list and photo counter are shared by all actions, so the lock keeps ids and view
 * counts consistent. The list action keeps active ads that match, newest first, sorts a missing
 * price as 0, and slices pages of ten, so page 0 or below gives the first page. Uploads are split
 * on the multipart boundary as ISO-8859-1 text, so image bytes come back unchanged, and seeded
 * photos are encoded as JPEG on first fetch and then cached in the photo.
 */
object BoardPhp {
    private class Photo(val id: Int, val w: Int, val h: Int, val color: Int, var bytes: ByteArray? = null)

    private class Ad(val id: Int, val seller: Account, val createdAt: String) {
        var cat = 0; var title = ""; var body = ""; var price: Long? = null; var priceType = "fixed"
        var condition: String? = null; var region = ""; var city = ""
        var status = "pending"; var publishedAt: String? = null; var views = 0
        val photos = mutableListOf<Photo>()
    }

    private val categories = listOf(
        1 to "Металлоискатели", 2 to "Находки и монеты", 3 to "Снаряжение", 4 to "Книги и карты",
    )
    private val slugs = listOf("detectors", "finds", "gear", "books")
    private const val PAGE = 10
    private val ads = mutableListOf<Ad>()
    private val reports = mutableListOf<Triple<Int, Int, String>>()
    private var nextPhoto = 1
    private var seeded = false

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date())

    /** The seller's own ads: category, title, price, price type, region, city, photo colours. */
    private fun seed() {
        if (seeded) return
        seeded = true
        listOf(
            listOf(1, "Металлоискатель с катушкой 11\"", 45000L, "negotiable", "Тверская область", "Тверь", listOf(0xFF2E7D32, 0xFF1565C0)),
            listOf(2, "Пять копеек 1788 года, ТМ", 12000L, "fixed", "Московская область", "Коломна", listOf(0xFFB8860B)),
            listOf(3, "Лопата штыковая титановая", 3500L, "fixed", "Тверская область", "Ржев", listOf(0xFF6D4C41)),
            listOf(4, "Атлас Менде Тверской губернии", null, "exchange", "Москва", "Москва", listOf(0xFF8E24AA)),
            listOf(1, "Пинпоинтер, отдам даром", null, "free", "Смоленская область", "Вязьма", emptyList<Long>()),
        ).forEachIndexed { i, f ->
            ads += Ad(i + 1, AppServer.boardSeller, "2026-11-0${i + 1} 10:00").apply {
                cat = f[0] as Int; title = f[1] as String; price = f[2] as Long?; priceType = f[3] as String
                region = f[4] as String; city = f[5] as String; condition = "used"; status = "active"
                publishedAt = createdAt; body = "$title. Состояние хорошее, самовывоз или отправка."
                @Suppress("UNCHECKED_CAST")
                (f[6] as List<Long>).forEach { c -> photos += Photo(nextPhoto++, 800, 600, c.toInt()) }
            }
        }
    }

    @Synchronized
    internal fun dispatch(request: RecordedRequest, me: Account?): MockResponse {
        seed()
        val url = request.requestUrl!!
        if (url.encodedPath.startsWith("/board/photos/")) return photo(url.encodedPath)
        val raw = request.body.readByteArray()
        val args = if (request.getHeader("Content-Type")?.startsWith("application/json") == true)
            runCatching { Json.parseToJsonElement(String(raw)).jsonObject }.getOrNull() ?: return reply(400, fail("Нужен JSON"))
        else JsonObject(emptyMap())
        val action = url.queryParameter("action")
        when (action) {
            "categories" -> return ok {
                putJsonArray("categories") {
                    categories.forEachIndexed { i, (id, title) ->
                        add(buildJsonObject {
                            put("id", id); put("slug", slugs[i]); put("title", title); put("icon", slugs[i])
                            put("ads", ads.count { it.cat == id && it.status == "active" })
                        })
                    }
                }
            }
            "rules" -> return ok {
                put("rules", "1. Только вещи для поиска: приборы, снаряжение, книги и карты, находки, которые можно продавать.\n" +
                    "2. Одно объявление — одна вещь, с настоящими фото и ценой.\n" +
                    "3. Новое объявление выходит после проверки.")
            }
            "list" -> return list(url.queryParameter("cat")?.toIntOrNull(), url.queryParameter("q").orEmpty(),
                url.queryParameter("region").orEmpty(), url.queryParameter("sort").orEmpty(),
                url.queryParameter("page")?.toIntOrNull() ?: 1, me)
            "ad" -> {
                val ad = ads.find { it.id == url.queryParameter("id")?.toIntOrNull() }
                    ?.takeIf { it.status == "active" || it.seller === me } ?: return reply(404, fail("Объявление не найдено"))
                if (ad.seller !== me) ad.views++
                return ok { put("ad", json(ad, me)) }
            }
        }
        if (me == null) return reply(401, fail("Войдите на сайт"))
        return when (action) {
            "my" -> ok {
                putJsonArray("ads") { ads.filter { it.seller === me }.asReversed().forEach { add(json(it, me)) } }
                put("banned", false)
            }
            "save" -> save(args, me)
            "status" -> {
                val ad = mine(args, "id", me) ?: return reply(200, fail("Объявление не найдено"))
                val status = args["status"]?.jsonPrimitive?.contentOrNull
                if (status != "active" && status != "closed") return reply(200, fail("Такой статус не поставить"))
                ad.status = status
                if (status == "active" && ad.publishedAt == null) ad.publishedAt = now()
                ok { put("status", status) }
            }
            "report" -> {
                val ad = ads.find { it.id == args["id"]?.jsonPrimitive?.intOrNull } ?: return reply(200, fail("Объявление не найдено"))
                val reason = args["reason"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                when {
                    ad.seller === me -> reply(200, fail("Это ваше объявление"))
                    reason.isEmpty() -> reply(200, fail("Укажите причину жалобы"))
                    else -> { reports += Triple(ad.id, me.id, reason); ok {} }
                }
            }
            "photo" -> upload(request, raw, me)
            "photo_delete" -> {
                val ad = mine(args, "ad_id", me) ?: return reply(200, fail("Объявление не найдено"))
                if (!ad.photos.removeAll { it.id == args["photo_id"]?.jsonPrimitive?.intOrNull }) return reply(200, fail("Фото не найдено"))
                ok {}
            }
            "photo_order" -> {
                val ad = mine(args, "ad_id", me) ?: return reply(200, fail("Объявление не найдено"))
                val ids = args["ids"]?.jsonArray?.map { it.jsonPrimitive.intOrNull }
                if (ids == null || ids.sortedBy { it } != ad.photos.map { it.id }.sorted()) return reply(200, fail("Порядок фото не сходится"))
                val byId = ad.photos.associateBy { it.id }
                ad.photos.clear(); ids.forEach { ad.photos += byId.getValue(it!!) }
                ok {}
            }
            else -> reply(400, fail("Неизвестное действие"))
        }
    }

    private fun list(cat: Int?, q: String, region: String, sort: String, page: Int, me: Account?): MockResponse {
        val words = q.lowercase().split(' ').filter { it.isNotBlank() }
        var found = ads.filter { ad ->
            ad.status == "active" && (cat == null || ad.cat == cat) &&
                words.all { "${ad.title} ${ad.body}".lowercase().contains(it) } &&
                (region.isBlank() || "${ad.region} ${ad.city}".contains(region, ignoreCase = true))
        }.asReversed()
        found = when (sort) {
            "cheap" -> found.sortedBy { it.price ?: 0 }
            "dear" -> found.sortedByDescending { it.price ?: 0 }
            else -> found
        }
        val pages = (found.size + PAGE - 1) / PAGE
        return ok {
            putJsonArray("ads") { found.drop((page - 1).coerceAtLeast(0) * PAGE).take(PAGE).forEach { add(json(it, me)) } }
            put("total", found.size); put("page", page); put("pages", pages)
        }
    }

    private fun save(f: JsonObject, me: Account): MockResponse {
        val id = f["id"]?.jsonPrimitive?.intOrNull ?: 0
        val ad = if (id == 0) Ad((ads.maxOfOrNull { it.id } ?: 0) + 1, me, now())
            else ads.find { it.id == id && it.seller === me } ?: return reply(200, fail("Объявление не найдено"))
        fun str(k: String) = f[k]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        val cat = f["category_id"]?.jsonPrimitive?.intOrNull
        val type = str("price_type").ifEmpty { "fixed" }
        val price = f["price"]?.jsonPrimitive?.longOrNull
        when {
            categories.none { it.first == cat } -> return reply(200, fail("Выберите категорию"))
            str("title").isEmpty() -> return reply(200, fail("Укажите заголовок"))
            type !in listOf("fixed", "negotiable", "free", "exchange") -> return reply(200, fail("Неизвестный вид цены"))
            type == "fixed" && price == null -> return reply(200, fail("Укажите цену"))
        }
        ad.cat = cat!!; ad.title = str("title"); ad.body = str("body"); ad.priceType = type
        ad.price = price.takeIf { type == "fixed" || type == "negotiable" }
        ad.condition = str("condition").ifEmpty { null }; ad.region = str("region"); ad.city = str("city")
        if (id == 0) ads += ad
        return ok { put("ad", json(ad, me)) }
    }

    private fun upload(request: RecordedRequest, raw: ByteArray, me: Account): MockResponse {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        val parts = String(raw, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1)
            name?.let { it to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1) }
        }.toMap()
        val ad = ads.find { it.id == parts["ad_id"]?.let { String(it).toIntOrNull() } && it.seller === me }
            ?: return reply(200, fail("Объявление не найдено"))
        val bytes = parts["file"] ?: return reply(200, fail("Нет файла"))
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        if (opts.outWidth <= 0) return reply(200, fail("Это не изображение"))
        if (ad.photos.size >= 10) return reply(200, fail("Не больше 10 фото"))
        val p = Photo(nextPhoto++, opts.outWidth, opts.outHeight, 0, bytes).also { ad.photos += it }
        return ok { put("photo", json(p)) }
    }

    private fun photo(path: String): MockResponse {
        val p = ads.flatMap { it.photos }.find { "/board/photos/${it.id}.jpg" == path } ?: return reply(404, fail("Нет фото"))
        val bytes = p.bytes ?: ByteArrayOutputStream().also {
            Bitmap.createBitmap(p.w, p.h, Bitmap.Config.ARGB_8888).apply { eraseColor(p.color) }
                .compress(Bitmap.CompressFormat.JPEG, 85, it)
        }.toByteArray().also { p.bytes = it }
        return MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes))
    }

    private fun mine(args: JsonObject, key: String, me: Account) =
        ads.find { it.id == args[key]?.jsonPrimitive?.intOrNull && it.seller === me }

    private fun json(p: Photo) = buildJsonObject {
        put("id", p.id); put("url", "${AppServer.base}/board/photos/${p.id}.jpg")
        put("thumb", "${AppServer.base}/board/photos/${p.id}.jpg"); put("w", p.w); put("h", p.h)
    }

    private fun json(ad: Ad, me: Account?) = buildJsonObject {
        put("id", ad.id); put("category_id", ad.cat); put("category", categories.first { it.first == ad.cat }.second)
        put("title", ad.title); put("price", ad.price); put("price_type", ad.priceType); put("condition", ad.condition)
        put("region", ad.region); put("city", ad.city); put("status", ad.status)
        put("published_at", ad.publishedAt); put("created_at", ad.createdAt)
        put("photo", ad.photos.firstOrNull()?.let { "${AppServer.base}/board/photos/${it.id}.jpg" }); put("photos_count", ad.photos.size)
        putJsonObject("seller") {
            put("id", ad.seller.id); put("nickname", ad.seller.nickname); put("since", ad.seller.createdAt)
            put("active_ads", ads.count { it.seller === ad.seller && it.status == "active" })
        }
        put("mine", ad.seller === me); put("body", ad.body); put("views", ad.views)
        putJsonArray("photos") { ad.photos.forEach { add(json(it)) } }
    }

    private fun ok(fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
        reply(200, buildJsonObject { put("ok", true); fill() })
}

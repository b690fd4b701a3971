/*
 * Lists packs from a remote catalog and downloads them over HTTP, running the blocking OkHttp
 * calls on the IO dispatcher. Call bind first so the session token is stored and req adds it as a
 * Bearer header; until then requests go out with no Authorization header. list decodes a JSON Page
 * and throws CatalogException on a non-2xx status or when ok is false. download streams the body
 * through a byte-counting wrapper into ApxFile.read and marks each signature it returns as a cloud
 * pack.
 */
package ru.melvelix.app.apexdsp.cloud

import android.content.Context
import java.io.FilterInputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.melvelix.app.apexdsp.Signature
import ru.melvelix.app.apexdsp.SignatureOrigin
import ru.melvelix.app.apexdsp.apx.ApxFile
import ru.melvelix.app.data.Session

/**
 * Клиент каталога паков (/api/apexdsp/).
 */
object Catalog {
    /**
     * Every field has a default, so missing keys decode to these values; with coerceInputValues a
     * null for a non-null field also falls back to its default.
     */
    @Serializable data class Item(
        @SerialName("") val id: String = "", val title: String = "", val author: String = "",
        val description: String = "", val mdModel: String = "", val coilType: String = "",
        val count: Int = 0, val sizeBytes: Long = 0, val downloads: Int = 0,
        val rating: Float = 0f, val updatedAt: Long = 0, val url: String = ""
    )
    /**
     * ok defaults to true, so a response without the flag counts as a success.
     */
    @Serializable data class Page(
        @SerialName("") val ok: Boolean = true, val items: List<Item> = emptyList(), val total: Int = 0,
        val error: String = ""
    )

    var base: String = "https://catalog.example"
    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS).build()

    /**
     * This stays null until bind runs; every request built by req after that carries it.
     */
    private var token: String? = null
    private fun req(url: String) = Request.Builder().url(url).apply {
        token?.let { header("Authorization", "Bearer $it") }
    }
    /** Подставляет токен сессии. */
    fun bind(ctx: Context) { token = Session.get(ctx).token }

    class CatalogException(message: String) : Exception(message)

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    suspend fun list(q: String? = null, mdModel: String? = null, page: Int = 0): Page =
        withContext(Dispatchers.IO) {
            /**
             * Blank or null filters are dropped, but page is always added, so q=null,
             * mdModel=null, page=2 gives "page=2".
             */
            val qs = buildList {
                q?.takeIf { it.isNotBlank() }?.let { add(enc(it)) }
                mdModel?.takeIf { it.isNotBlank() }?.let { add(enc(it)) }
                add("page=$page")
            }.joinToString("&")
            val url = "${base.trimEnd(*charArrayOf())}/api/apexdsp/list.php?$qs"
            client.newCall(req(url).build()).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw CatalogException("сервер ответил HTTP ${resp.code}")
                val page = json.decodeFromString(Page.serializer(), body)
                // A refusal can come with HTTP 200: the page says so itself.
                if (!page.ok) throw CatalogException(page.error.ifBlank { "Каталог отказал" })
                page
            }
        }

    /**
     * Скачивает .apx и помечает каждую запись как CLOUD-пак <collection>.
     */
    suspend fun download(item: Item, onProgress: (Float) -> Unit = {}): List<Signature> =
        withContext(Dispatchers.IO) {
            // If the item has no direct url, the id is encoded into a get.php request instead.
            val url = item.url.ifBlank { "${base.trimEnd(*charArrayOf())}/api/apexdsp/get.php?id=${enc(item.id)}" }
            client.newCall(req(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw CatalogException("сборка не скачивается, сервер ответил HTTP ${resp.code}")
                val body = resp.body ?: throw CatalogException("Пустой ответ")
                // When the length is unknown, contentLength returns -1, so total > 0 fails and no
                // progress is reported.
                val total = body.contentLength()
                var read = 0L
                val counting = object : FilterInputStream(body.byteStream()) {
                    override fun read(b: ByteArray, off: Int, len: Int): Int {
                        val n = super.read(b, off, len)
                        // For total=1000, reads of 400 and then 600 bytes report 0.4 and then 1.0.
                        if (n > 0 && total > 0) { read += n; onProgress(read.toFloat() / total) }
                        return n
                    }
                }
                val (manifest, sigs) = ApxFile.read(counting)
                // A blank item title falls back to the manifest's collection name.
                val title = item.title.ifBlank { manifest.collection }
                // Помечаем каждую сигнатуру как онлайн-пак.
                sigs.map { it.withMeta(it.meta.copy(collection = title, origin = SignatureOrigin.CLOUD.name, cloudId = item.id)) }
            }
        }
}

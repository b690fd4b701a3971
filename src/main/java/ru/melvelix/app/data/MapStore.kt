/*
 * Keeps a registry of downloaded maps as a JSON list in shared preferences, alongside their .kvmap
 * files under filesDir/maps. download asks Api for a link and key, streams the file to a .part
 * file on the IO dispatcher, renames it, then stores the key in the Session. Registry reads drop
 * entries whose file is missing, and isDownloaded also requires the session key. markDownloaded is
 * a separate call from download.
 */
package ru.melvelix.app.data

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Закачанные карты + файлы .kvmap на диске.
 * Ключ k_map для карты хранится в сессии.
 */
object MapStore {
    private const val PREF = "melvelix_downloads"
    private const val KEY = "list"
    /**
     * Ignoring unknown keys lets stored entries carrying extra fields still decode.
     */
    private val regJson = Json { ignoreUnknownKeys = true }
    private val regSer = ListSerializer(DownloadedMap.serializer())
    // Таймаут чтения больше, чем на соединение
    internal val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private fun regPrefs(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** Закачанные карты. Битая запись (не разобралась/нет файла) — пропускается, не валит список. */
    fun downloaded(ctx: Context): List<DownloadedMap> {
        val s = regPrefs(ctx).getString(KEY, null) ?: return emptyList()
        // If the stored string fails to decode, the result is an empty list rather than an
        // exception.
        val list = runCatching { regJson.decodeFromString(regSer, s) }.getOrDefault(emptyList())
        return list.filter { file(ctx, it.id).exists() } // только то, что реально есть на диске
    }
    private fun saveReg(ctx: Context, list: List<DownloadedMap>) =
        regPrefs(ctx).edit().putString(KEY, regJson.encodeToString(regSer, list)).apply()
    fun markDownloaded(ctx: Context, id: Int, name: String, sizeMb: Int) {
        // Builds on downloaded(), so entries without a file are pruned too; any entry with the
        // same id is dropped before appending, so re-marking replaces it and moves it last.
        val cur = downloaded(ctx).filterNot { it.id == id } + DownloadedMap(id, name, sizeMb)
        saveReg(ctx, cur)
    }

    fun dir(ctx: Context): File =
        File(ctx.filesDir, "maps").apply { mkdirs() }

    fun file(ctx: Context, id: Int): File =
        File(dir(ctx), "$id.kvmap")

    fun isDownloaded(ctx: Context, session: Session, id: Int): Boolean =
        file(ctx, id).exists() && session.keyFor(id) != null

    /**
     * Скачать .kvmap + сохранить ключ в сессию.
     * Сеть и диск — в withContext(Dispatchers.IO).
     */
    /** onProgress(скачано байт, всего байт) — обновлять процесс-бар. Всего: из size_bytes или Content-Length. */
    suspend fun download(ctx: Context, session: Session, id: Int, onProgress: (Long, Long) -> Unit) {
        val dl = Api.download(id)
        if (!dl.ok || dl.url == null || dl.k_map == null)
            error(dl.error ?: "сервер не выдал ссылку/ключ")

        withContext(Dispatchers.IO) {
            // Bytes go to a .part name first, so file() and downloaded() see no .kvmap until the
            // stream has been fully written.
            val out = File(dir(ctx), "$id.part")
            val req = Request.Builder().url(dl.url).build()
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) error("HTTP ${r.code} при скачивании")
                val body = r.body ?: error("пустой ответ")
                // With size_bytes at 0 and no Content-Length header, contentLength() gives -1, and
                // onProgress receives that total unchanged.
                val total = if (dl.size_bytes > 0) dl.size_bytes else body.contentLength() // сколько всего
                var got = 0L
                body.byteStream().use { input ->
                    out.outputStream().use { outS ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            outS.write(buf, 0, n)
                            got += n
                            onProgress(got, total)   // ← процесс-бар
                        }
                    }
                }
            }
            out.renameTo(file(ctx, id))   // .part → .kvmap
        }
        // Runs after the IO block returns, so the key is stored only when no read, write or HTTP
        // error was thrown.
        session.putKey(id, dl.k_map)      // ключ — в сессию
    }

    fun delete(ctx: Context, id: Int, session: Session) {
        file(ctx, id).delete()
        session.removeKey(id)
        // The file is deleted first, so downloaded() already omits this id here.
        saveReg(ctx, downloaded(ctx).filterNot { it.id == id })
    }
}

/*
 * Keeps an offline pack of map labels in a local SQLite file and answers bounding-box queries from
 * it. Points come back as rows and areas as decoded coordinate rings. A read-only handle is opened
 * lazily and cached in a volatile field until `close` drops it. A download tries each URL in turn
 * and writes to a `.part` file. The file is checked by its `meta` format and renamed over the pack
 * only after the cached handle is closed; `Osm.clearMemory` then discards labels loaded from the
 * old file.
 */
package ru.melvelix.app.osm

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.osmdroid.util.BoundingBox

/**
 * Пакет OSM: SQLite-база названий (файл osm-ru.sqlite). Точки лежат в таблице `points`,
 * площади — в `areas` (геометрия — упакованные кольца); запрос выбирает строки слоя в bbox.
 */
object OsmPack {
    /** Основной адрес и резервный (settable, as Api.base is). */
    var URLS = listOf(
        "http://files.example/layers/osm-ru.sqlite",
        "https://mirror.example/download/osm-ru.sqlite",
    )

    /**
     * One shared client serves both the HEAD size check and the downloads, with a 20 s connect
     * timeout and a 60 s read timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * The cached handle is reused while it stays open, and `close` sets it back to null.
     */
    @Volatile
    private var db: SQLiteDatabase? = null

    /**
     * Each call creates the `osm` directory under `filesDir` if it is missing.
     */
    fun file(ctx: Context): File =
        File(ctx.filesDir, "osm").apply { mkdirs() }.let { File(it, "osm-ru.sqlite") }

    /**
     * A zero-length file counts as not installed, so `open` returns null for it.
     */
    fun installed(ctx: Context): Boolean = file(ctx).let { it.exists() && it.length() > 0 }

    private fun open(ctx: Context): SQLiteDatabase? {
        // A handle that has been closed is not reused; the code falls through and reopens the
        // file.
        db?.let { if (it.isOpen) return it }
        if (!installed(ctx)) return null
        // An open failure becomes null instead of an exception, and the cached field keeps its old
        // value.
        val h = runCatching {
            SQLiteDatabase.openDatabase(
                file(ctx).path, null,
                SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
            )
        }.getOrNull()
        if (h != null) db = h
        return h
    }

    /** Закрыть базу перед заменой/удалением файла. */
    fun close() {
        runCatching { db?.close() }
        db = null
    }

    /** Метаданные пакета (таблица `meta`: key → value). */
    fun meta(ctx: Context): Map<String, String> {
        // With no pack this returns an empty map. Query errors are swallowed, so a failure partway
        // through returns the rows read so far, and a repeated key keeps its last value.
        val h = open(ctx) ?: return emptyMap()
        val out = HashMap<String, String>()
        runCatching {
            h.rawQuery("SELECT key, value FROM meta", null).use { c ->
                while (c.moveToNext()) out[c.getString(0)] = c.getString(1)
            }
        }
        return out
    }

    /** layer-номер по [OsmLayer] (ordinal+1). */
    private fun layerNo(l: OsmLayer): Int = l.ordinal + 1

    /**
     * Лейблы [layer] в экране [b]. Площадные слои → [OsmData.areas] (кольца),
     * точечные → [OsmData.points]. `LIMIT` ограничивает число строк.
     */
    fun query(ctx: Context, layer: OsmLayer, b: BoundingBox, limit: Int = 4000): OsmData? {
        // Returns null only when no pack can be opened; SQL and decoding errors propagate to the
        // caller.
        val h = open(ctx) ?: return null
        // The arguments are ordered layer, south, north, west, east, and both SQL branches depend
        // on that order.
        val args = arrayOf(
            layerNo(layer).toString(), b.latSouth.toString(), b.latNorth.toString(),
            b.lonWest.toString(), b.lonEast.toString(),
        )
        return if (layer.areaLayer) {
            val areas = ArrayList<OsmArea>()
            // This is an overlap test on each area's stored box: an area spanning latitudes
            // 55.0–56.0 matches a screen spanning 55.5–57.0.
            h.rawQuery(
                "SELECT name, geom, kind FROM areas WHERE layer=? AND maxlat>=? AND minlat<=? " +
                    "AND maxlon>=? AND minlon<=? LIMIT $limit",
                arrayOf(args[0], args[1], args[2], args[3], args[4]),
            ).use { c ->
                while (c.moveToNext()) {
                    // A null name or kind becomes an empty string.
                    val name = c.getString(0).orEmpty(); val kind = c.getString(2).orEmpty()
                    // One row can yield several `OsmArea`s, one per ring, all sharing its name and
                    // kind, so `limit` caps rows rather than areas.
                    for (ring in decodeRings(c.getBlob(1))) areas.add(OsmArea(ring, name, kind))
                }
            }
            OsmData(areas = areas)
        } else {
            val pts = ArrayList<OsmPoint>()
            // BETWEEN is inclusive, so points lying exactly on the screen edge are included.
            h.rawQuery(
                "SELECT lat, lon, name, kind FROM points WHERE layer=? AND lat BETWEEN ? AND ? " +
                    "AND lon BETWEEN ? AND ? LIMIT $limit",
                args,
            ).use { c ->
                while (c.moveToNext()) {
                    pts.add(OsmPoint(c.getDouble(0), c.getDouble(1), c.getString(2).orEmpty(), c.getString(3).orEmpty()))
                }
            }
            OsmData(points = pts)
        }
    }

    /** Формат колец (little-endian): `u32 ringCount; per ring: u32 n; n × (i32 latE6, i32 lonE6)`. */
    private fun decodeRings(blob: ByteArray): List<List<DoubleArray>> {
        val buf = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)
        // There are no length checks. A truncated blob throws `BufferUnderflowException`, and a
        // negative count makes `List` throw.
        val rings = buf.int
        return List(rings) {
            val n = buf.int
            // Each pair is read as latitude then longitude and scaled from millionths of a degree,
            // so 55755800 becomes 55.7558.
            List(n) { doubleArrayOf(buf.int / 1e6, buf.int / 1e6) }
        }
    }

    /** Размер файла на сервере; <= 0 → не удалось. */
    fun remoteSize(): Long {
        for (url in URLS) {
            // An HTTP error, a network failure or a missing `Content-Length` all become -1, and
            // the next URL is tried.
            val size = runCatching {
                client.newCall(Request.Builder().url(url).head().build())
                    .execute().use { if (!it.isSuccessful) -1L else it.header("Content-Length")?.toLongOrNull() ?: -1L }
            }.getOrDefault(-1L)
            if (size > 0) return size
        }
        return -1L
    }

    /** Скачать в `.part` (с прогрессом), проверить, что это наш пакет, заменить файл. */
    fun download(ctx: Context, onProgress: (done: Long, total: Long) -> Unit) {
        // Keeps only the last failure to rethrow; with an empty `URLS` list the fallback exception
        // is thrown.
        var last: Exception? = null
        for (url in URLS) {
            try {
                downloadFrom(ctx, url, onProgress)
                return
            } catch (e: Exception) {
                last = e
            }
        }
        throw last ?: RuntimeException("нет связи")
    }

    private fun downloadFrom(
        ctx: Context,
        url: String,
        onProgress: (done: Long, total: Long) -> Unit,
    ) {
        val target = file(ctx)
        val part = File(target.path + ".part")
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw RuntimeException("сервер ответил ${resp.code}")
            val body = resp.body ?: throw RuntimeException("пустой ответ")
            // This may be -1 when the server sends no length, and it is passed to `onProgress`
            // unchanged.
            val total = body.contentLength()
            body.byteStream().use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var lastNotify = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Progress is reported only after more than 512 KiB since the last report;
                        // with 64 KiB reads that is roughly every ninth chunk.
                        if (done - lastNotify > 512 * 1024) {
                            onProgress(done, total)
                            lastNotify = done
                        }
                    }
                    // The final call always reports the full byte count, even when the last
                    // stretch was below the threshold.
                    onProgress(done, total)
                }
            }
        }
        // Проверка: скачанный файл — база с форматом "melvelix-osm/...".
        val ok = runCatching {
            // The check opens its own handle on `.part`, and any error counts as a failed check.
            SQLiteDatabase.openDatabase(part.path, null, SQLiteDatabase.OPEN_READONLY).use { d ->
                d.rawQuery("SELECT value FROM meta WHERE key='format'", null).use { c ->
                    c.moveToFirst() && c.getString(0).startsWith("melvelix-osm/")
                }
            }
        }.getOrDefault(false)
        if (!ok) {
            // The bad `.part` file is removed and the throw lets `download` try the next URL.
            part.delete()
            throw RuntimeException("файл пакета повреждён")
        }
        // Closing the cached handle first makes the next `open` read the new file.
        close()
        if (target.exists()) target.delete()
        if (!part.renameTo(target)) throw RuntimeException("не удалось сохранить пакет")
        // Новый файл — сбрасываем данные, загруженные в память.
        Osm.clearMemory()
    }

    /** Удалить пакет. */
    fun delete(ctx: Context) {
        // After this, `installed` is false, so `open` and `query` return null until the pack is
        // downloaded again.
        close()
        file(ctx).delete()
        Osm.clearMemory()
    }
}

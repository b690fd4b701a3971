/*
 * Imports user-chosen map files as one background job and publishes its progress and outcome
 * through a StateFlow. start launches run on an IO scope; run copies every Uri into a fresh cache
 * folder, unpacking ZIP and KMZ, then scans the copied files by name and header and passes each
 * candidate to a format-specific importer. Importers either register an existing database with
 * UserMaps or write a new .mbtiles through MbtilesSink and delete it on any failure. Errors in one
 * file become lines of the summary, cancellation ends the whole run, and the staging folder is
 * removed in every case.
 */
package ru.melvelix.app.mapimport

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.nio.charset.Charset
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.melvelix.app.data.UserMaps
import ru.melvelix.app.kvmap.MbtilesReader
import ru.melvelix.app.kvmap.SqlitedbReader

/**
 * Импорт карт пользователя.
 *
 * Выбранные файлы копируются во временную папку (архивы ZIP/KMZ распаковываются),
 * затем в ней ищутся поддерживаемые форматы:
 * - MBTiles и SQLiteDB — регистрируются как есть;
 * - OruxMaps — переносится в новый .mbtiles через [OruxConverter];
 * - OziExplorer и KML/KMZ — растр с геопривязкой, нарезается [Tiler] в .mbtiles.
 */
object MapImport {

    /**
     * running is true while a job is active; stage, done and total describe the current step;
     * message and failed are set only by finish, and failed marks the summary as an error.
     */
    data class State(
        val running: Boolean = false,
        val stage: String = "",
        val done: Int = 0,
        val total: Int = 0,
        val message: String? = null,
        val failed: Boolean = false,
    )

    private val _state = MutableStateFlow(State(false))
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * SupervisorJob keeps the scope usable after a launched job fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Volatile because cancel() writes it from the caller's thread while the IO worker reads it
     * between files, between ZIP entries and inside the lambdas given to the converter and the
     * tiler.
     */
    @Volatile private var cancel = false
    /**
     * Throttle timestamp shared by every callback that progress() creates.
     */
    private var lastTick = 0L

    /**
     * Used only as the fallback when the image named inside an OziExplorer .map is not found.
     */
    private val RASTER_EXT = setOf("jpg", "jpeg", "png", "bmp", "webp")

    fun start(ctx: Context, uris: List<Uri>) {
        // Ignored while a job runs or when nothing was chosen, so the current state is left
        // unchanged.
        if (_state.value.running || uris.isEmpty()) return
        // Reset before launching, otherwise a cancel() from an earlier run would stop the new one
        // at its first check.
        cancel = false
        _state.value = State(true, stage = "Готовлю файлы…")
        // The coroutine captures only the application context.
        val app = ctx.applicationContext
        scope.launch { run(app, uris) }
    }

    fun cancel() {
        cancel = true
    }

    /** Сбрасывает итог импорта, если импорт сейчас не идёт. */
    fun clear() {
        if (!_state.value.running) _state.value = State(false)
    }

    private fun run(ctx: Context, uris: List<Uri>) {
        // Fresh timestamp-named folder under cacheDir; finally deletes it.
        val stage = File(ctx.cacheDir, "import-" + System.currentTimeMillis()).apply { mkdirs() }
        val imported = mutableListOf<String>()
        val failed = mutableListOf<String>()
        try {
            step("Копирую файлы…")
            // Cancellation is checked between files. An ImportException from copyIn is not caught
            // per file, so it ends the run through the outer catch.
            uris.forEach { if (cancel) throw ImportCancelled() else copyIn(ctx, it, stage) }

            // Listed once after copying; importers search this list for companion files such as
            // images and OruxMapsImages.db.
            val all = stage.walkTopDown().filter { it.isFile }.toList()

            // On success the importer's returned name goes to imported. ImportCancelled is
            // rethrown to stop the run. Other exceptions and OutOfMemoryError become "name:
            // reason" lines in failed. OutOfMemoryError needs its own catch because it is an
            // Error, not an Exception.
            fun job(name: String, block: () -> String) {
                try {
                    imported.add(block())
                } catch (e: ImportCancelled) {
                    throw e
                } catch (e: ImportException) {
                    failed.add("$name: ${e.message}")
                } catch (e: OutOfMemoryError) {
                    failed.add("$name: не хватило памяти телефона")
                } catch (e: Exception) {
                    failed.add("$name: ${e.message ?: e.javaClass.simpleName}")
                }
            }

            // .mbtiles — регистрируется как есть
            all.filter { it.ext() == "mbtiles" }.forEach { f -> job(f.name) { importMbtiles(ctx, f) } }

            // .sqlitedb — регистрируется как есть после проверки
            all.filter { it.ext() == "sqlitedb" }.forEach { f -> job(f.name) { importSqlitedb(ctx, f) } }

            // .otrk2.xml — вместе с OruxMapsImages.db
            all.filter { it.name.lowercase().endsWith(".otrk2.xml") }.forEach { f ->
                job(f.name) { importOrux(ctx, f, all) }
            }

            // OziExplorer — только .map с заголовком OziExplorer
            all.filter { it.ext() == "map" && it.isOzi() }.forEach { map ->
                job(map.name) { importOzi(ctx, map, all) }
            }

            // KML / KMZ — лист может состоять из нескольких картинок
            all.filter { it.ext() == "kml" }.forEach { k -> job(k.name) { importKml(ctx, k, all) } }

            // Nothing recognised at all: the help text is reported as a failed run.
            if (imported.isEmpty() && failed.isEmpty()) {
                finish(
                    "В выбранных файлах не нашлось карты.\n\n" +
                        "Поддерживаются: MBTiles; OziExplorer — .map вместе с картинкой; " +
                        "KMZ или KML вместе с картинками; OruxMaps — .otrk2.xml вместе с " +
                        "OruxMapsImages.db; SQLiteDB.\n\n" +
                        "Файлы, которые лежат рядом, выбирайте вместе или упакуйте в ZIP.", true,
                )
                // The finally block still runs, so the staging folder is deleted.
                return
            }
            // Example: imported [A, B] and one failure give "Загружено: A, B", a blank line, then
            // "Не удалось:" and that failure. isNotEmpty() checks the builder, so the blank line
            // appears only when both parts exist.
            val text = buildString {
                if (imported.isNotEmpty()) append("Загружено: ").append(imported.joinToString(", "))
                if (failed.isNotEmpty()) {
                    if (isNotEmpty()) append("\n\n")
                    append("Не удалось:\n").append(failed.joinToString("\n"))
                }
            }
            // Partial success counts as success; the run is marked failed only if nothing was
            // imported.
            finish(text, imported.isEmpty())
        } catch (e: ImportCancelled) {
            finish("Импорт отменён", true)
        } catch (e: Exception) {
            finish("Импорт не удался: ${e.message ?: e.javaClass.simpleName}", true)
        } finally {
            // Orux and tiled outputs live directly in cacheDir, not in the staging folder, so this
            // deletion does not touch them.
            stage.deleteRecursively()
        }
    }

    /**
     * Unlike progress(), this always publishes and resets the counters to the given values.
     */
    private fun step(stage: String, done: Int = 0, total: Int = 0) {
        _state.value = State(true, stage, done, total)
    }

    /**
     * Publishes at most once per 100 ms, but always when done >= total, so the final count is
     * shown. Example: calls at 0, 50 and 120 ms publish at 0 and 120 only.
     */
    private fun progress(stage: String): (Int, Int) -> Unit = { done, total ->
        val now = System.currentTimeMillis()
        if (now - lastTick > 100 || done >= total) {
            lastTick = now
            _state.value = State(true, stage, done, total)
        }
    }

    /**
     * running=false lets start accept a new job and lets clear reset the state.
     */
    private fun finish(message: String, failed: Boolean) {
        _state.value = State(false, message = message, failed = failed)
    }

    // ── MBTiles ──────────────────────────────────────────────────────────────

    private fun importMbtiles(ctx: Context, f: File): String {
        step("Проверяю ${f.name}…")
        val mbtiles = MbtilesReader(f)
        // The reader is opened only to read the name and is closed by use. A blank name falls back
        // to the file name without its extension.
        val name = mbtiles.use { it.name }.ifBlank { f.base() }
        UserMaps.register(ctx, name, "mbtiles", f, "MBTiles")
        return name
    }

    // ── SQLiteDB ─────────────────────────────────────────────────────────────

    private fun importSqlitedb(ctx: Context, f: File): String {
        step("Проверяю ${f.name}…")
        // Open-and-close probe; any failure becomes a readable error instead of the reader's own
        // message.
        val probe = runCatching { SqlitedbReader(f).close() }
        if (probe.isFailure) throw ImportException("файл SQLiteDB не читается")
        val name = f.base()
        UserMaps.register(ctx, name, "sqlitedb", f, "SQLiteDB")
        return name
    }

    // ── OruxMaps ─────────────────────────────────────────────────────────────

    private fun importOrux(ctx: Context, xml: File, all: List<File>): String {
        // Looks beside the .otrk2.xml first, then for any copied file with that name in any letter
        // case, and otherwise fails with a hint for the user.
        val db = File(xml.parentFile, "OruxMapsImages.db").takeIf { it.exists() }
            ?: all.firstOrNull { it.name.equals("OruxMapsImages.db", true) }
            ?: throw ImportException("рядом нет OruxMapsImages.db — выберите его вместе с .otrk2.xml")
        // nanoTime keeps names distinct when several conversions happen in one run.
        val out = File(ctx.cacheDir, "orux-" + System.nanoTime() + ".mbtiles")
        val sink = MbtilesSink(out)
        return try {
            // The { cancel } lambda lets the converter poll the cancel flag.
            val result = OruxConverter.convert(xml, db, sink, progress("Переношу тайлы OruxMaps…")) { cancel }
            sink.finish(
                result.name, result.minZoom, result.maxZoom,
                result.west, result.south, result.east, result.north,
            )
            UserMaps.register(ctx, result.name, "mbtiles", out, "OruxMaps")
            result.name
        } catch (ex: Throwable) {
            sink.close()
            out.delete()
            throw ex
        }
    }

    // ── OziExplorer ──────────────────────────────────────────────────────────

    private fun importOzi(ctx: Context, map: File, all: List<File>): String {
        step("Читаю привязку ${map.name}…")
        val parsed = OziMap.parse(map.readBytes())
        val geo = parsed.geoRef()

        // Uses the image name stored in the .map. If that is missing, any raster with the same
        // base name is taken, e.g. sheet.map with SHEET.JPG.
        val img = findFile(all, map.parentFile, parsed.imageName)
            ?: all.firstOrNull { it.base().equals(map.base(), true) && it.ext() in RASTER_EXT }
            ?: throw ImportException(
                "не найдена картинка «${parsed.imageName}» — выберите её вместе с .map",
            )
        // The raster is closed by tile's finally block.
        val raster = openRaster(img)
        return tile(ctx, parsed.title.ifBlank { map.base() }, "OziExplorer", listOf(GeoRaster(raster, geo)))
    }

    // ── KML / KMZ ────────────────────────────────────────────────────────────

    private fun importKml(ctx: Context, kml: File, all: List<File>): String {
        step("Читаю ${kml.name}…")
        val overlays = KmlOverlay.parse(kml.readBytes())

        val layers = mutableListOf<GeoRaster>()
        try {
            for (o in overlays) {
                // href is tried relative to the KML folder, including subfolders. If that fails,
                // only its last path segment is searched via findFile.
                val img = File(kml.parentFile, o.href).takeIf { it.exists() }
                    ?: findFile(all, kml.parentFile, o.href.substringAfterLast('/'))
                    ?: throw ImportException(
                        "не найдена картинка «${o.href}» — выберите её вместе с KML или возьмите KMZ",
                    )
                val raster = openRaster(img)
                // Pixel size is needed to turn the overlay's bounds into a georeference.
                layers.add(GeoRaster(raster, o.geoRef(raster.width, raster.height)))
            }
        } catch (e: Throwable) {
            layers.forEach { it.source.close() }
            throw e
        }

        // Без заголовка в KML: для doc.kml берём имя его папки, иначе имя файла
        val name = KmlOverlay.title(kml.readBytes())
            ?: if (kml.name.equals("doc.kml", true)) kml.parentFile?.name ?: kml.base() else kml.base()
        val source = if (overlays.size > 1) "KMZ, ${overlays.size} листов" else "KML"
        return tile(ctx, name, source, layers)
    }

    // ── нарезка ──────────────────────────────────────────────────────────────

    /** Режет привязанные растры в .mbtiles и регистрирует карту. */
    private fun tile(ctx: Context, name: String, source: String, layers: List<GeoRaster>): String {
        val out = mbtilesOut(ctx)
        val sink = MbtilesSink(out)
        return try {
            val tiler = Tiler(layers, sink, progress("Нарезаю «$name»…"), { cancel })
            tiler.run()
            // No tile written means the georeference lies outside every tile; the catch then
            // deletes the empty output.
            if (tiler.tilesWritten == 0) {
                throw ImportException("лист не попал ни в один тайл — проверьте привязку")
            }
            sink.finish(name, tiler.minZoom, tiler.maxZoom, tiler.west, tiler.south, tiler.east, tiler.north)
            UserMaps.register(ctx, name, "mbtiles", out, source)
            name
        } catch (ex: Throwable) {
            sink.close()
            out.delete()
            throw ex
        } finally {
            // Runs on success and failure alike, so every source raster is closed exactly here.
            layers.forEach { it.source.close() }
        }
    }

    private fun mbtilesOut(ctx: Context) = File(ctx.cacheDir, "tiles-" + System.nanoTime() + ".mbtiles")

    // ── файлы ────────────────────────────────────────────────────────────────

    private fun File.ext() = name.substringAfterLast('.', "").lowercase()

    /**
     * A name without a dot is returned whole.
     */
    private fun File.base() = name.substringBeforeLast('.')

    /**
     * Checks the first 40 bytes. ISO-8859-1 maps every byte to one char, so any content decodes; a
     * file that cannot be read counts as not Ozi.
     */
    private fun File.isOzi(): Boolean = try {
        inputStream().use { input ->
            val head = ByteArray(40)
            val read = input.read(head)
            read > 0 &&
                String(head, 0, read, Charsets.ISO_8859_1).startsWith("OziExplorer Map Data File", ignoreCase = true)
        }
    } catch (e: Throwable) {
        false
    }

    /** Ищет файл по имени: сначала рядом с [near], потом среди всех скопированных. */
    private fun findFile(all: List<File>, near: File?, name: String): File? {
        // A blank name returns null so the caller can try its fallback.
        if (name.isBlank()) return null
        near?.let { dir -> File(dir, name).takeIf { it.exists() } }?.let { return it }
        // After the exact path, the search is case-insensitive: the same folder first, then
        // anywhere. With duplicates, the first file in walk order wins.
        return all.firstOrNull { it.parentFile == near && it.name.equals(name, true) }
            ?: all.firstOrNull { it.name.equals(name, true) }
    }

    /**
     * Uses DISPLAY_NAME, else the last path segment, else "file". Slashes are replaced so the name
     * cannot form subfolders.
     */
    private fun displayName(ctx: Context, uri: Uri): String {
        val raw = runCatching {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
        return raw.replace('/', '_').replace('\\', '_').ifBlank { "file" }
    }

    /**
     * Example: if a.jpg exists, a-1.jpg is tried, then a-2.jpg, and so on.
     */
    private fun unique(dir: File, name: String): File {
        var f = File(dir, name)
        var i = 1
        while (f.exists()) {
            f = File(dir, name.substringBeforeLast('.') + "-" + i + "." + name.substringAfterLast('.', ""))
            i++
        }
        return f
    }

    private fun copyIn(ctx: Context, uri: Uri, stage: File) {
        val name = displayName(ctx, uri)
        // KMZ — это KML, запакованный в ZIP
        val isZip = name.lowercase().endsWith(".zip") || name.lowercase().endsWith(".kmz")
        if (isZip) {
            // The archive unpacks into a folder named after it without its extension, made unique
            // the same way as plain files.
            val target = unique(stage, name.substringBeforeLast('.')).apply { mkdirs() }
            // Сначала имена в UTF‑8; если архив так не разбирается — повторяем в CP866
            if (!unzip(ctx, uri, target, Charsets.UTF_8)) {
                target.deleteRecursively()
                target.mkdirs()
                if (!unzip(ctx, uri, target, Charset.forName("CP866"))) {
                    throw ImportException("архив «$name» не читается")
                }
            }
        } else {
            val dst = unique(stage, name)
            // A null stream means the provider cannot open the Uri; it is copied with a 64 KiB
            // buffer.
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                dst.outputStream().use { out -> input.copyTo(out, 65536) }
            } ?: throw ImportException("файл «$name» не открывается")
        }
    }

    /** Возвращает false, когда кодировка имён сорвала разбор архива */
    private fun unzip(ctx: Context, uri: Uri, target: File, cs: Charset): Boolean {
        return try {
            // Both paths are canonical, so ".." components in entry names are resolved before
            // comparison.
            val root = target.canonicalFile
            (ctx.contentResolver.openInputStream(uri) ?: throw ImportException("архив не открывается")).use { input ->
                ZipInputStream(input.buffered(), cs).use { zip ->
                    while (true) {
                        // ImportCancelled is not an IllegalArgumentException, so it passes through
                        // to run.
                        if (cancel) throw ImportCancelled()
                        val entry = zip.nextEntry ?: break
                        // Обратные слэши в именах считаем разделителями папок
                        val entryName = entry.name.replace('\\', '/')
                        val out = File(root, entryName).canonicalFile
                        // Записи вне папки распаковки пропускаем
                        if (!out.path.startsWith(root.path + File.separator)) continue
                        if (entry.isDirectory) out.mkdirs() else {
                            out.parentFile?.mkdirs()
                            out.outputStream().use { zip.copyTo(it, 65536) }
                        }
                    }
                }
            }
            // true means the whole archive was read with this charset.
            true
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}

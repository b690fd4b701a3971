/*
 * Keeps a library of signatures in one .apx file under the app's files directory, mirrors it in
 * memory as a list sorted newest first plus an enabled-only list, and writes the file again after
 * changes. The first load is launched once on an IO scope, and add and merge wait for it before
 * editing. Every change rebuilds the list through publish and then saves it through persist.
 * Import reads an .apx from a Uri, stamps collection and origin on each record and merges the
 * result, while the export methods write a chosen selection to a Uri or to the cache directory.
 */
package ru.melvelix.app.apexdsp

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.melvelix.app.apexdsp.apx.ApxFile
import ru.melvelix.app.data.Session

/**
 * Библиотека собственных сигнатур. Хранится одним файлом `.apx` того же
 * формата, что и экспорт. Источник истины — этот файл; в памяти только
 * производная.
 */
object SignatureStore {
    private const val DIR  = "apex"
    private const val FILE = "library.apx"

    /**
     * SupervisorJob means a failed child job does not cancel the scope, so later launches still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _items = MutableStateFlow<List<Signature>>(emptyList())
    val items: StateFlow<List<Signature>> = _items.asStateFlow()

    /** Только включённые записи. */
    @Volatile var active: List<Signature> = emptyList()
        private set

    /**
     * Set only after load has published its list; together with loading it lets ensureLoaded skip
     * a finished or running load.
     */
    @Volatile private var loaded = false
    @Volatile private var loading: Job? = null

    fun dir(ctx: Context): File = File(ctx.filesDir, DIR).apply { mkdirs() }
    private fun file(ctx: Context) = File(dir(ctx), FILE)

    /** Поставить в очередь загрузку один раз. */
    fun ensureLoaded(ctx: Context) {
        // If a job ended without setting loaded, a later call launches the load again.
        if (loaded || loading?.isActive == true) return
        // The job holds the application context rather than the caller's context.
        val app = ctx.applicationContext
        loading = scope.launch { load(app) }
    }

    /** A change waits for the first load, so the library it saves keeps the records still in the file. */
    private suspend fun loadFirst(ctx: Context) {
        ensureLoaded(ctx)
        // join returns at once when there is no job or the job has already finished.
        loading?.join()
    }

    suspend fun load(ctx: Context) = withContext(Dispatchers.IO) {
        val f = file(ctx)
        // A missing file gives an empty library; ApxFile.read returns a pair whose second part
        // holds the signatures.
        val list = if (!f.exists()) emptyList() else runCatching {
            FileInputStream(f).use { ApxFile.read(it).second }
        }.onFailure {
            // Битый файл — не повод падать: работаем с пустой базой,
            // о причине пишем в лог.
            Log.w("ApexDsp", "База сигнатур не читается: ${it.message}")
        }.getOrDefault(emptyList())
        publish(list)
        loaded = true
    }

    private fun publish(list: List<Signature>) {
        // Newest createdAt comes first, so records stamped 5 and 9 come out as 9 then 5; active is
        // filtered from this list and keeps that order.
        val sorted = list.sortedByDescending { it.meta.createdAt }
        _items.value = sorted
        active = sorted.filter { it.meta.enabled }
    }

    private suspend fun persist(ctx: Context) = withContext(Dispatchers.IO) {
        // The temp file sits in the same directory as the target, so the rename stays within one
        // directory.
        val tmp = File(file(ctx).parentFile, "$FILE.tmp")
        runCatching {
            // Пишем во временный файл и подменяем им основной.
            FileOutputStream(tmp).use {
                // A missing nickname is written as an empty author.
                ApxFile.write(it, _items.value, "Моя библиотека", Session.get(ctx).nickname ?: "")
            }
            val dst = file(ctx)
            // The old file is deleted first because File.renameTo does not replace an existing
            // target on every platform.
            if (dst.exists()) dst.delete()
            tmp.renameTo(dst)
        }.onFailure {
            tmp.delete()
            // Не роняем вызывающего — библиотека в памяти уже обновлена.
            Log.e("ApexDsp", "Не удалось сохранить базу: ${it.message}")
        }
    }

    // ---- CRUD ----

    suspend fun add(ctx: Context, s: Signature) {
        loadFirst(ctx)
        // Any record with the same uid is dropped before s is appended, so add also replaces, and
        // publish fixes the order.
        publish(_items.value.filter { it.meta.uid != s.meta.uid } + s)
        persist(ctx)
    }

    /** Слить пришедшие записи в текущую: побеждает более новая [SignatureMeta.createdAt]. */
    suspend fun merge(ctx: Context, incoming: List<Signature>): Int {
        loadFirst(ctx)
        val map = _items.value.associateBy { it.meta.uid }.toMutableMap()
        var added = 0
        incoming.forEach { s ->
            val cur = map[s.meta.uid]
            // An equal createdAt keeps the current record: with current 100 and incoming 100
            // nothing changes, while incoming 150 replaces it without raising added.
            if (cur == null || cur.meta.createdAt < s.meta.createdAt) {
                map[s.meta.uid] = s
                if (cur == null) added++
            }
        }
        publish(map.values.toList())
        persist(ctx)
        // Counts only uids that were new; replaced records are not counted.
        return added
    }

    suspend fun remove(ctx: Context, uid: String) {
        // An unknown uid leaves the list as it is, but the file is still rewritten.
        publish(_items.value.filterNot { it.meta.uid == uid })
        persist(ctx)
    }

    suspend fun setEnabled(ctx: Context, uid: String, on: Boolean) {
        publish(_items.value.map {
            if (it.meta.uid == uid) it.withMeta(it.meta.copy(enabled = on)) else it
        })
        persist(ctx)
    }

    /** Включить/выключить целиком коллекцию. */
    suspend fun setCollectionEnabled(ctx: Context, collection: String, on: Boolean) {
        publish(_items.value.map {
            if (it.meta.collection == collection) it.withMeta(it.meta.copy(enabled = on)) else it
        })
        persist(ctx)
    }

    suspend fun update(ctx: Context, meta: SignatureMeta) {
        // The whole meta is swapped in for the matching uid, and the rest of the signature is
        // kept.
        publish(_items.value.map { if (it.meta.uid == meta.uid) it.withMeta(meta) else it })
        persist(ctx)
    }

    // ---- обмен ----

    /** Импорт файла `.apx` по [Uri]. */
    suspend fun `import`(ctx: Context, uri: Uri): ImportResult = withContext(Dispatchers.IO) {
        // A null stream becomes BadFormat, and errors thrown by read reach the caller.
        val (manifest, sigs) = ctx.contentResolver.openInputStream(uri)?.use { ApxFile.read(it) }
            ?: throw ApxFile.BadFormat("Файл не открывается")
        // The manifest's collection fills only records whose own collection is blank, and every
        // record gets origin IMPORT.
        val collection = manifest.collection.ifBlank { "Импорт" }
        val stamped = sigs.map { s ->
            s.withMeta(s.meta.copy(collection = s.meta.collection.ifBlank { collection },
                origin = SignatureOrigin.IMPORT.name))
        }
        val added = merge(ctx, stamped)
        ImportResult(collection, stamped.size, added)
    }

    /** Выгрузить выбранное в файл снаружи (SAF). */
    suspend fun export(ctx: Context, uri: Uri, selection: List<Signature>, collection: String) =
        withContext(Dispatchers.IO) {
            ctx.contentResolver.openOutputStream(uri)?.use {
                ApxFile.write(it, selection, collection, Session.get(ctx).nickname ?: "")
            } ?: throw ApxFile.BadFormat("Файл не создаётся")
        }

    /** Выгрузить в файл в кэше приложения. */
    suspend fun exportToCache(ctx: Context, selection: List<Signature>, collection: String): File =
        withContext(Dispatchers.IO) {
            // FileOutputStream truncates, so an earlier cache file with the same name is
            // overwritten.
            val f = File(ctx.cacheDir, ApxFile.fileName(collection))
            FileOutputStream(f).use {
                ApxFile.write(it, selection, collection, Session.get(ctx).nickname ?: "")
            }
            f
        }

    /** Коллекции в библиотеке: имя → (всего, включённых). */
    fun collections(): List<Triple<String, Int, Int>> =
        _items.value
            .groupBy { it.meta.collection.ifBlank { "Мои записи" } }
            .map { (name, list) -> Triple(name, list.size, list.count { it.meta.enabled }) }
            .sortedBy { it.first }

    /**
     * total is the number of records read from the file; added is how many of their uids were new
     * to the library.
     */
    class ImportResult(val collection: String, val total: Int, val added: Int)
}

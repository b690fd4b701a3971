/*
 * Keeps a registry of user-loaded tile maps: each file sits in filesDir/usermaps named
 * "<id>.<kind>", while the UserMap list and an id counter are stored as JSON and an int in
 * SharedPreferences. import streams a content URI into a cache temp file, then register moves it
 * into place, takes the next id and appends the record. file and open rebuild the path from the
 * record's kind, and remove deletes the file before dropping the record.
 */
package ru.melvelix.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import ru.melvelix.app.kvmap.MbtilesReader
import ru.melvelix.app.kvmap.SqlitedbReader
import ru.melvelix.app.kvmap.TileReader

/**
 * Карты, загружаемые пользователем (.sqlitedb, .mbtiles). Хранятся в
 * filesDir/usermaps/ с расширением под свой формат. Список + метаданные —
 * в SharedPreferences.
 */
object UserMaps {
    private const val PREF = "melvelix_usermaps"
    private const val KEY = "list"
    private const val KEY_SEQ = "seq"

    const val KIND_SQLITEDB = "sqlitedb"
    const val KIND_MBTILES = "mbtiles"

    private val json = Json { ignoreUnknownKeys = true }
    private val ser = ListSerializer(UserMap.serializer())
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun dir(ctx: Context): File = File(ctx.filesDir, "usermaps").apply { mkdirs() }
    private fun fileFor(ctx: Context, id: Int, kind: String) = File(dir(ctx), "$id.$kind")
    fun file(ctx: Context, id: Int): File {
        // An id with no record falls back to the sqlitedb name, so a path is returned even for
        // unknown maps.
        val kind = list(ctx).firstOrNull { it.id == id }?.kind ?: KIND_SQLITEDB
        return fileFor(ctx, id, kind)
    }

    /** Открыть загруженную карту правильным читателем по её формату. */
    fun open(ctx: Context, id: Int): TileReader {
        val m = list(ctx).firstOrNull { it.id == id }
        val file = fileFor(ctx, id, m?.kind ?: KIND_SQLITEDB)
        // Only the mbtiles kind gets MbtilesReader; every other kind, or no record, is opened as
        // SQLiteDB.
        return if (m?.kind == KIND_MBTILES) MbtilesReader(file) else SqlitedbReader(file)
    }

    /**
     * A missing key and an undecodable value both read as an empty list, and the next save
     * overwrites the bad value.
     */
    fun list(ctx: Context): List<UserMap> =
        prefs(ctx).getString(KEY, null)
            ?.let { runCatching { json.decodeFromString(ser, it) }.getOrDefault(emptyList()) }
            ?: emptyList()

    private fun save(ctx: Context, list: List<UserMap>) =
        prefs(ctx).edit().putString(KEY, json.encodeToString(ser, list)).apply()

    /**
     * The counter is only ever incremented, so ids of removed maps are not handed out again.
     */
    private fun nextId(ctx: Context): Int =
        (prefs(ctx).getInt(KEY_SEQ, 0) + 1).also { prefs(ctx).edit().putInt(KEY_SEQ, it).apply() }

    /**
     * Зарегистрировать уже полученный файл: переносит его в usermaps/
     * под расширением формата и заводит запись.
     */
    @Synchronized
    fun register(ctx: Context, name: String, kind: String, src: File, source: String = ""): UserMap {
        val id = nextId(ctx)
        val dest = fileFor(ctx, id, kind)
        // If the rename fails, the file is copied over any existing destination and the source
        // deleted.
        if (!src.renameTo(dest)) { src.copyTo(dest, overwrite = true); src.delete() }
        // Size is read from the moved file; a blank name becomes "Карта" plus the id.
        val entry = UserMap(id, name.ifBlank { "Карта $id" }, dest.length(), kind, source)
        save(ctx, list(ctx) + entry)
        return entry
    }

    /** Скопировать выбранный пользователем файл (content://) и зарегистрировать
     *  как SQLiteDB. */
    @Throws(FileNotFoundException::class)
    fun import(ctx: Context, uri: Uri, displayName: String): UserMap {
        val tmp = File(ctx.cacheDir, "incoming-${System.nanoTime()}.sqlitedb")
        // A null stream from the resolver throws IllegalStateException through error.
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            tmp.outputStream().use { out -> input.copyTo(out, bufferSize = 64 * 1024) }
        } ?: error("не удалось открыть файл")
        // Only a trailing ".sqlitedb" is stripped from the shown name.
        return register(ctx, displayName.removeSuffix(".sqlitedb"), KIND_SQLITEDB, tmp, "SQLiteDB")
    }

    fun remove(ctx: Context, id: Int) {
        file(ctx, id).delete()
        save(ctx, list(ctx).filterNot { it.id == id })
    }
}

package ru.melvelix.app.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Локальное хранилище точек находок (SharedPreferences + JSON). */
object Markers {
    private const val PREF = "melvelix_markers"
    private const val KEY = "list"
    /**
     * Stored JSON with fields FindMarker does not declare still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val ser: KSerializer<List<FindMarker>> = ListSerializer(FindMarker.serializer())

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * A missing key or undecodable JSON gives an empty list instead of throwing.
     */
    fun all(ctx: Context): List<FindMarker> =
        prefs(ctx).getString(KEY, null)
            ?.let { runCatching { json.decodeFromString(ser, it) }.getOrDefault(emptyList()) }
            ?: emptyList()

    /**
     * The whole list is rewritten each time, and apply() commits it asynchronously.
     */
    private fun save(ctx: Context, list: List<FindMarker>) =
        prefs(ctx).edit().putString(KEY, json.encodeToString(ser, list)).apply()

    fun add(ctx: Context, lat: Double, lon: Double, note: String, photo: String? = null): FindMarker {
        val m = FindMarker(System.currentTimeMillis(), lat, lon, note, System.currentTimeMillis(), photo)
        save(ctx, all(ctx) + m)
        return m
    }

    fun setPhoto(ctx: Context, id: Long, photo: String?) {
        // A photo that is replaced or removed takes its file with it, as remove() does.
        all(ctx).firstOrNull { it.id == id }?.photo?.takeIf { it != photo }?.let { runCatching { File(it).delete() } }
        save(ctx, all(ctx).map { if (it.id == id) it.copy(photo = photo) else it })
    }

    /** Sets or removes ([photo] null) the photo of marker [id]; returns the markers as stored now. */
    fun attachPhoto(ctx: Context, id: Long, photo: String?): List<FindMarker> {
        setPhoto(ctx, id, photo)
        return all(ctx)
    }

    /** Stores [marker] in place of the marker with its id (a moved marker keeps its note, time and photo). */
    fun update(ctx: Context, marker: FindMarker) {
        save(ctx, all(ctx).map { if (it.id == marker.id) marker else it })
    }

    fun remove(ctx: Context, id: Long) {
        // The photo file is deleted before the record. A failed delete is ignored and the record
        // is still removed.
        all(ctx).firstOrNull { it.id == id }?.photo?.let { runCatching { File(it).delete() } }
        save(ctx, all(ctx).filterNot { it.id == id })
    }

    /** Папка для фото меток: filesDir/marker_photos/. */
    fun photoDir(ctx: Context): File =
        File(ctx.filesDir, "marker_photos").apply { mkdirs() }

    /** Импорт из GPX/KML: список (lat, lon, name). */
    fun addAll(ctx: Context, items: List<Triple<Double, Double, String>>): Int {
        if (items.isEmpty()) return 0
        val now = System.currentTimeMillis()
        // Adding i keeps ids distinct within one import, so three items get now, now+1 and now+2.
        val newOnes = items.mapIndexed { i, (lat, lon, note) ->
            FindMarker(now + i, lat, lon, note, now)
        }
        save(ctx, all(ctx) + newOnes)
        return newOnes.size
    }
}

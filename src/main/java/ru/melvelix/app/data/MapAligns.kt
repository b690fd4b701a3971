package ru.melvelix.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Хранение в обычных SharedPreferences: ключ → сериализованный MapAlign.
// Тождественные сдвиги не пишутся, чтобы не копить мусор ключей.
object MapAligns {

    private const val PREF = "melvelix_align"
    private val json = Json { ignoreUnknownKeys = true }

    // Ключ карты в prefs: своя ("u") отдельно от чужой ("m").
    fun key(mapId: Int, userMap: Boolean): String = (if (userMap) "u" else "m") + mapId

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun load(ctx: Context, key: String): MapAlign {
        val s = prefs(ctx).getString(key, null) ?: return MapAlign()
        // Unreadable or invalid JSON yields the identity align instead of throwing.
        return runCatching { json.decodeFromString<MapAlign>(s) }.getOrDefault(MapAlign())
    }

    fun save(ctx: Context, key: String, a: MapAlign) {
        val e = prefs(ctx).edit()
        // An identity align removes the key. Load returns MapAlign() for a missing key, so it
        // reads back the same.
        if (a.identity) e.remove(key) else e.putString(key, json.encodeToString(a))
        e.apply()
    }
}

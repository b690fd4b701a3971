/*
 * Fetches OpenStreetMap features for one layer over a map area from Overpass, and caches them by
 * grid cell. load first asks OsmPack. It then snaps the box outward to 0.25-degree lines and
 * checks the in-memory map and a JSON file under osmcache through cached. Only after that does it
 * post the layer's query to each endpoint in turn. On success, the raw response goes to disk and
 * the parsed OsmData goes to memory under the same key, so any later box that snaps to the same
 * cells reuses it. parse turns Overpass elements into polygons or points, each with a name and a
 * kind string that depends on the layer.
 */
package ru.melvelix.app.osm

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.osmdroid.util.BoundingBox
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.floor

/** Кэш слоёв по сеточной ячейке. Офлайн-пакеты — в [OsmPack]. */
object Osm {
    /** Overpass mirrors, tried in order; settable, as Api.base is. */
    var endpoints = listOf(
        "https://overpass.kumi.systems/api/interpreter",
        "https://overpass-api.de/api/interpreter"
    )
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    // Parallel layer loads read and fill it.
    private val mem = ConcurrentHashMap<String, OsmData>()
    /**
     * Grid step in degrees; it sets both the snapping and the cache granularity.
     */
    private const val CELL = 0.25

    private fun dir(ctx: Context) = File(ctx.filesDir, "osmcache").apply { mkdirs() }
    private fun snapLo(d: Double) = floor(d / CELL) * CELL
    /**
     * A value already on a grid line still moves up one cell: 55.5 gives floor 222, then 223 *
     * 0.25 = 55.75.
     */
    private fun snapHi(d: Double) = (floor(d / CELL) + 1) * CELL
    /**
     * Expands outward, so latNorth 55.6 becomes 55.75 and latSouth 55.6 becomes 55.5.
     */
    fun snap(b: BoundingBox) = BoundingBox(snapHi(b.latNorth), snapHi(b.lonEast), snapLo(b.latSouth), snapLo(b.lonWest))
    private fun key(layer: OsmLayer, b: BoundingBox) =
        String.format(Locale.US, "%s_%.2f_%.2f_%.2f_%.2f", layer.key, b.latSouth, b.lonWest, b.latNorth, b.lonEast)

    /** Только из кэша/памяти. */
    fun cached(ctx: Context, layer: OsmLayer, snapped: BoundingBox): OsmData? {
        val k = key(layer, snapped)
        mem[k]?.let { return it }
        val f = File(dir(ctx), "$k.json")
        if (!f.exists()) return null
        // A missing, unreadable or malformed file yields null instead of throwing; a successful
        // parse is copied into mem.
        return runCatching { parse(JSONObject(f.readText()), layer) }.getOrNull()?.also { mem[k] = it }
    }

    /** Загрузить: офлайн-пакет, затем кэш, затем сервер (по очереди зеркала). */
    fun load(ctx: Context, layer: OsmLayer, raw: BoundingBox): OsmData {
        // A pack hit uses the unsnapped box and skips both caches.
        OsmPack.query(ctx, layer, raw)?.let { return it }
        val b = snap(raw)
        cached(ctx, layer, b)?.let { return it }
        var lastErr: Exception? = null
        for (ep in endpoints) {
            try {
                client.newCall(Request.Builder().url(ep)
                    .post("data=${URLEncoder.encode(layer.query(b), "UTF-8")}"
                        .toRequestBody("application/x-www-form-urlencoded".toMediaType()))
                    .header("User-Agent", "MELVELIX/1.0 (mapapp.example)").build())
                    .execute().use { r ->
                        val txt = r.body?.string() ?: ""
                        // Any non-2xx status throws, which the catch below records before moving
                        // on to the next mirror.
                        if (!r.isSuccessful) throw RuntimeException("Overpass HTTP ${r.code}")
                        val json = JSONObject(txt)
                        val d = parse(json, layer)
                        val k = key(layer, b); mem[k] = d
                        // A failed disk write is ignored; the parsed data is still cached in
                        // memory and returned.
                        runCatching { File(dir(ctx), "$k.json").writeText(txt) }
                        // Returning from inside use closes the response before leaving load.
                        return d
                    }
            } catch (e: Exception) { lastErr = e }
        }
        // If endpoints is empty, lastErr stays null and the generic error is thrown.
        throw lastErr ?: RuntimeException("нет данных")
    }

    private fun parse(json: JSONObject, layer: OsmLayer): OsmData {
        val els = json.optJSONArray("elements") ?: return OsmData()
        val pts = ArrayList<OsmPoint>(); val areas = ArrayList<OsmArea>()
        for (i in 0 until els.length()) {
            val e = els.optJSONObject(i) ?: continue
            val tags = e.optJSONObject("tags")
            // Prefers name:ru, falls back to name, and gives "" when the element has no tags.
            val name = tags?.let { it.optString("name:ru").ifEmpty { it.optString("name") } } ?: ""
            val kind = tags?.let { t -> when (layer) {
                OsmLayer.ARCHEO -> t.optString("archaeological_site").ifEmpty { t.optString("site_type") }.ifEmpty { "archaeological_site" }
                OsmLayer.HISTORIC -> t.optString("historic")
                // Packs the kind as prot|class|title; pipes in the title become spaces so a split
                // on '|' yields exactly three fields.
                OsmLayer.PROTECTED -> "prot|" + t.optString("protect_class") + "|" + t.optString("protection_title:ru").ifEmpty { t.optString("protection_title") }.replace("|", " ")
                OsmLayer.UROCHISCHE -> "locality"
            } } ?: ""
            val geom = e.optJSONArray("geometry")
            // Only area layers with at least three geometry vertices become areas; anything else
            // falls through to point handling.
            if (layer.areaLayer && geom != null && geom.length() >= 3) {
                val poly = ArrayList<DoubleArray>(geom.length())
                for (j in 0 until geom.length()) geom.optJSONObject(j)?.let { poly.add(doubleArrayOf(it.optDouble("lat"), it.optDouble("lon"))) }
                if (poly.size >= 3) { areas.add(OsmArea(poly, name, kind)); continue }
            }
            // Nodes carry lat/lon directly, while ways and relations from "out center" carry a
            // center; an element with neither is skipped.
            var lat = if (e.has("lat")) e.optDouble("lat") else e.optJSONObject("center")?.optDouble("lat") ?: continue
            var lon = if (e.has("lat")) e.optDouble("lon") else e.optJSONObject("center")?.optDouble("lon") ?: continue
            // optDouble gives NaN for missing or non-numeric values, so these are dropped here.
            if (lat.isNaN() || lon.isNaN()) continue
            pts.add(OsmPoint(lat, lon, name, kind))
        }
        return OsmData(pts, areas)
    }

    /**
     * Counts only disk bytes, not the memory map.
     */
    fun cacheSize(ctx: Context) = dir(ctx).listFiles()?.sumOf { it.length() } ?: 0L
    fun clearMemory() = mem.clear()
    /**
     * Clears memory as well, so entries for deleted files are not still served.
     */
    fun clearCache(ctx: Context) { mem.clear(); dir(ctx).listFiles()?.forEach { runCatching { it.delete() } } }
    fun minZoom() = 10
}

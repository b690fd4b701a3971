/*
 * Queries a STAC search endpoint for Sentinel-2 L2A items and turns the returned features into
 * Scene records. search builds a JSON POST body with the collection, bbox, whole-day time range,
 * cloud filter and sort order. It sends the body through RangeHttp.postJson to the mutable base
 * URL and hands the response text to parseResponse. parseResponse converts each feature with parse
 * and drops unusable ones. It then keeps one scene per date and tile and sorts the result by
 * datetime.
 */
package ru.melvelix.app.sentinel

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Поиск сцен Sentinel-2 L2A в STAC-каталоге earth-search. */
object Stac {
    const val EARTH_SEARCH =
        "https://earth-search.aws.element84.com/v1"
    /**
     * Mutable, so callers can redirect searches to another STAC endpoint; it is read on every
     * search call.
     */
    var base: String = EARTH_SEARCH
    const val COLLECTION = "sentinel-2-l2a"
    private val json = Json { ignoreUnknownKeys = true }

    /** Канал-ассет сцены: ссылка на GeoTIFF и scale/offset из raster:bands. */
    data class Band(val href: String, val scale: Double, val offset: Double)

    data class Scene(
        val id: String,
        val datetime: String,   // ISO, время съёмки
        val cloud: Double,
        val epsg: Int,          // EPSG-код проекции сцены
        val mgrs: String,       // номер тайла, напр. 37UFS
        val bands: Map<String, Band>  // имя ассета → href + scale/offset
    ) {
        /** Дата съёмки без времени: первые 10 символов datetime. */
        val date: String get() = datetime.take(10)
    }

    /** Сцены в bbox за период [from, to] с облачностью не выше maxCloud,
     *  отсортированные по времени съёмки. */
    @Throws(IOException::class)
    fun search(
        west: Double, south: Double, east: Double, north: Double,
        from: String, to: String, maxCloud: Double = 100.0, limit: Int = 50,
        ascending: Boolean = false,
    ): List<Scene> {
        val body = buildJsonObject {
            putJsonArray("collections") { add(JsonPrimitive(COLLECTION)) }
            putJsonArray("bbox") { listOf(west, south, east, north).forEach { add(JsonPrimitive(it)) } }
            // from and to are plain dates; appending the times makes a closed UTC interval from
            // the start of from to the end of to.
            put("datetime", "$from" + "T00:00:00Z/" + to + "T23:59:59Z")
            put("limit", limit)
            putJsonObject("query") {
                // The filter is inclusive (lte), so the default of 100 keeps every cloud cover
                // value.
                putJsonObject("eo:cloud_cover") { put("lte", maxCloud) }
            }
            putJsonArray("sortby") {
                // The server sort only orders the page of at most limit items; parseResponse sorts
                // again locally.
                add(buildJsonObject { put("field", "properties.datetime"); put("direction", if (ascending) "asc" else "desc") })
            }
        }
        val resp = RangeHttp.postJson("$base/search", body.toString())
        return parseResponse(resp, ascending)
    }

    fun parseResponse(text: String, ascending: Boolean = false): List<Scene> {
        // A missing or non-array features value yields an empty list, but text that is not valid
        // JSON still makes the parser throw.
        val feats = json.parseToJsonElement(text).jsonObject["features"] as? JsonArray ?: return emptyList()
        // Features that parse rejects are dropped before grouping. The final sort restores
        // datetime order, because groupBy orders groups by first appearance.
        return feats.mapNotNull { parse(it.jsonObject) }
            // Оставляем одну сцену на (дата, тайл) — с наибольшим id.
            .groupBy { it.date + it.mgrs }
            .map { (_, g) -> g.maxBy { it.id } }
            .let { if (ascending) it.sortedBy { s -> s.datetime } else it.sortedByDescending { s -> s.datetime } }
    }

    private fun parse(f: JsonObject): Scene? {
        val p = f["properties"]?.jsonObject ?: return null
        // Uses the integer proj:epsg when present, else the number after "EPSG:" in proj:code,
        // e.g. "EPSG:32637" → 32637. Without either, the whole feature is rejected.
        val epsg = p["proj:epsg"]?.jsonPrimitive?.intOrNull
            ?: p["proj:code"]?.jsonPrimitive?.content
                ?.substringAfter("EPSG:")?.toIntOrNull() ?: return null
        val assets = f["assets"]?.jsonObject ?: return null
        // Если BOA-offset уже применён (earthsearch:boa_offset_applied=true),
        // offset не учитываем.
        val boaApplied = p["earthsearch:boa_offset_applied"]?.jsonPrimitive?.content == "true"
        val bands = assets.mapNotNull { (name, el) ->
            val a = el as? JsonObject ?: return@mapNotNull null
            val href = a["href"]?.jsonPrimitive?.content ?: return@mapNotNull null
            // Only assets whose href ends in .tif become bands; assets with other extensions are
            // skipped.
            if (!href.endsWith(".tif")) return@mapNotNull null
            val rb = (a["raster:bands"] as? JsonArray)?.firstOrNull()?.jsonObject
            // Only the first raster:bands entry is read; a missing scale gives 1.0 and a missing
            // offset gives 0.0, leaving values unchanged.
            val scale = rb?.get("scale")?.jsonPrimitive?.doubleOrNull ?: 1.0
            val offset = if (boaApplied) 0.0 else rb?.get("offset")?.jsonPrimitive?.doubleOrNull ?: 0.0
            name to Band(href, scale, offset)
        }.toMap(HashMap())
        // Номер тайла: UTM-зона + полоса + квадрат → "37UFS".
        val mgrs = listOf("mgrs:utm_zone", "mgrs:latitude_band", "mgrs:grid_square")
            .joinToString("") { p[it]?.jsonPrimitive?.content ?: "" }
        // The id check inside the constructor call returns null for a feature without an id. A
        // missing datetime becomes "", which also empties date, and a missing cloud cover becomes
        // 100.0.
        return Scene(
            id = f["id"]?.jsonPrimitive?.content ?: return null,
            datetime = p["datetime"]?.jsonPrimitive?.content ?: "",
            cloud = p["eo:cloud_cover"]?.jsonPrimitive?.doubleOrNull ?: 100.0,
            epsg = epsg, mgrs = mgrs, bands = bands,
        )
    }
}

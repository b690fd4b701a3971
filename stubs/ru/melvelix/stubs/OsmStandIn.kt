/*
 * Stand-in: the OpenStreetMap hosts of the OSM layers, on one port. Overpass (POST /api/interpreter, form field
 * data=<QL> as osm/Osm.kt sends it) reads each nwr["k"="v"] or nwr["k"~"re"] filter with its (s,w,n,e) box and the
 * "out center|geom N" line, and answers in Overpass JSON from its own small set of objects near Moscow's centre (and one
 * far away). The host of the offline pack (HEAD and GET /layers/osm-ru.sqlite and /download/osm-ru.sqlite) serves an
 * SQLite file in the schema OsmPack reads, built from the same objects through the same filters. Other paths 404.
 */
package ru.melvelix.stubs

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.BoundingBox
import ru.melvelix.app.osm.OsmLayer

/**
 * Answers Overpass queries from a fixed list of elements by reading each tag filter and its box
 * with a regular expression. It also serves an SQLite pack, built lazily once by running every
 * layer's world-wide query through the same selection. Both hosts share the one local
 * MockWebServer that start creates.
 */
object OsmStandIn {
    /** An OSM node (one point) or closed way (its ring); [pts] are [lat, lon]. */
    class Element(val id: Long, val tags: Map<String, String>, vararg val pts: DoubleArray) {
        val way get() = pts.size > 1
        val south get() = pts.minOf { it[0] }
        val north get() = pts.maxOf { it[0] }
        val west get() = pts.minOf { it[1] }
        val east get() = pts.maxOf { it[1] }
    }

    private fun p(lat: Double, lon: Double) = doubleArrayOf(lat, lon)
    private fun box(s: Double, w: Double, n: Double, e: Double) = arrayOf(p(s, w), p(s, e), p(n, e), p(n, w), p(s, w))

    val elements = listOf(
        Element(1, mapOf("historic" to "archaeological_site", "archaeological_site" to "fortification", "name" to "Городище на Сетуни"), p(55.7560, 37.6000)),
        Element(2, mapOf("historic" to "archaeological_site", "archaeological_site" to "tumulus"), p(55.7440, 37.6350)),
        Element(3, mapOf("historic" to "archaeological_site", "site_type" to "settlement", "name" to "Zarechye", "name:ru" to "Селище Заречье"),
            *box(55.7600, 37.6380, 55.7630, 37.6440)),
        Element(4, mapOf("place" to "locality", "name" to "урочище Сосновка"), p(55.7410, 37.6100)),
        Element(5, mapOf("historic" to "ruins", "name" to "Руины мельницы"), *box(55.7515, 37.6240, 55.7525, 37.6260)),
        Element(6, mapOf("historic" to "wayside_cross", "name" to "Поклонный крест"), p(55.7480, 37.6050)),
        Element(7, mapOf("leisure" to "nature_reserve", "boundary" to "protected_area", "protect_class" to "4",
            "protection_title" to "природный заказник", "name" to "Заказник «Берёзовая роща»"), *box(55.7330, 37.5900, 55.7450, 37.6150)),
        Element(8, mapOf("boundary" to "protected_area", "protect_class" to "22", "name" to "Охранная зона усадьбы"),
            *box(55.7580, 37.6300, 55.7650, 37.6420)),
        Element(9, mapOf("historic" to "archaeological_site", "archaeological_site" to "tumulus", "name" to "Курган у Луги"), p(58.7000, 29.8000)),
    )

    private val filter = Regex("""nwr\["([^"]+)"([=~])"([^"]+)"]\(([-\d.]+),([-\d.]+),([-\d.]+),([-\d.]+)\)""")
    private val out = Regex("""out (center|geom) (\d+);""")

    /** The objects a query's filters pick inside their boxes, each once, at most the "out" count. */
    fun select(ql: String): List<Element> {
        val limit = out.find(ql)?.groupValues?.get(2)?.toInt() ?: Int.MAX_VALUE
        // Only an nwr filter followed directly by its box is read, so chained tag filters and
        // other statements match nothing. An unreadable query gets an empty list with status 200,
        // where Overpass answers a syntax error with status 400.
        return filter.findAll(ql).flatMap { m ->
            val (k, op, v, s, w, n, e) = m.destructured
            // A way is kept when its bounding box overlaps the query box, even if its ring never
            // enters that box, whereas Overpass tests the way's own segments.
            elements.filter { el ->
                val tag = el.tags[k] ?: return@filter false
                (if (op == "=") tag == v else Regex(v).containsMatchIn(tag)) &&
                    el.north >= s.toDouble() && el.south <= n.toDouble() && el.east >= w.toDouble() && el.west <= e.toDouble()
            }
        }.distinct().take(limit).toList()
    }

    private fun overpass(ql: String): String {
        val geom = out.find(ql)?.groupValues?.get(1) == "geom"
        val els = JSONArray()
        for (el in select(ql)) els.put(JSONObject().apply {
            put("type", if (el.way) "way" else "node"); put("id", el.id)
            fun ll(lat: Double, lon: Double) = JSONObject().put("lat", lat).put("lon", lon)
            when {
                !el.way -> { put("lat", el.pts[0][0]); put("lon", el.pts[0][1]) }
                // Ways get only geometry here, while Overpass out geom also gives each way its
                // bounds and node ids.
                geom -> put("geometry", JSONArray(el.pts.map { ll(it[0], it[1]) }))
                else -> put("center", ll((el.south + el.north) / 2, (el.west + el.east) / 2))
            }
            put("tags", JSONObject(el.tags))
        })
        return JSONObject().put("version", 0.6).put("generator", "Overpass stand-in").put("elements", els).toString()
    }

    /** The pack: each layer's objects over the whole world, as a pack builder would take them from OSM. */
    private val pack: ByteArray by lazy {
        val f = File.createTempFile("osm-ru", ".sqlite").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(f, null).use { db ->
            db.execSQL("CREATE TABLE meta(key TEXT, value TEXT)")
            db.execSQL("CREATE TABLE points(layer INT, lat REAL, lon REAL, name TEXT, kind TEXT)")
            db.execSQL("CREATE TABLE areas(layer INT, name TEXT, kind TEXT, geom BLOB, minlat REAL, maxlat REAL, minlon REAL, maxlon REAL)")
            db.insert("meta", null, ContentValues().apply { put("key", "format"); put("value", "melvelix-osm/1") })
            db.insert("meta", null, ContentValues().apply { put("key", "objects"); put("value", elements.size.toString()) })
            for (layer in OsmLayer.entries) for (el in select(layer.query(BoundingBox(90.0, 180.0, -90.0, -180.0)))) {
                val t = el.tags
                val row = ContentValues().apply {
                    put("layer", layer.ordinal + 1)
                    put("name", t["name:ru"] ?: t["name"])
                    put("kind", when (layer) {
                        OsmLayer.ARCHEO -> t["archaeological_site"] ?: t["site_type"] ?: "archaeological_site"
                        OsmLayer.UROCHISCHE -> "locality"
                        OsmLayer.HISTORIC -> t["historic"]
                        OsmLayer.PROTECTED -> "prot|${t["protect_class"].orEmpty()}|${(t["protection_title:ru"] ?: t["protection_title"]).orEmpty()}"
                    })
                }
                if (layer.areaLayer) {
                    if (!el.way) continue
                    val ring = ByteBuffer.allocate(8 + el.pts.size * 8).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(el.pts.size)
                    for (pt in el.pts) ring.putInt(Math.round(pt[0] * 1e6).toInt()).putInt(Math.round(pt[1] * 1e6).toInt())
                    row.put("geom", ring.array())
                    row.put("minlat", el.south); row.put("maxlat", el.north); row.put("minlon", el.west); row.put("maxlon", el.east)
                    db.insert("areas", null, row)
                } else {
                    row.put("lat", (el.south + el.north) / 2); row.put("lon", (el.west + el.east) / 2)
                    db.insert("points", null, row)
                }
            }
        }
        f.readBytes().also { f.delete() }
    }

    /** Starts the hosts on 127.0.0.1; returns their scheme and host. */
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl?.encodedPath
                return when {
                    path == "/api/interpreter" && request.method == "POST" -> {
                        val form = request.body.readUtf8()
                        val ql = form.split('&').firstOrNull { it.startsWith("data=") }?.let { URLDecoder.decode(it.substring(5), "UTF-8") }
                            ?: return MockResponse().setResponseCode(400).setBody("no data")
                        MockResponse().setHeader("Content-Type", "application/json").setBody(overpass(ql))
                    }
                    path == "/layers/osm-ru.sqlite" || path == "/download/osm-ru.sqlite" ->
                        if (request.method == "HEAD") MockResponse().setHeader("Content-Length", pack.size)
                        else MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(pack))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }
}

/*
 * Stand-in: the Sentinel-2 L2A archive, its STAC search (earth-search, Stac.base) and the host of its scenes'
 * Cloud-Optimised GeoTIFFs. Five scenes of one 16 km square in UTM zone 37N (EPSG:32637) around [LAT], [LON], three in
 * summer 2024 and one in spring; each band a GeoTIFF that CogWriter writes on first ask from one landscape: fields
 * of two crops in a checkerboard of 500×700 m, a bare field, a ring ditch that the crop over it shows greener, and
 * the scene's own clouds (SCL 9, bright in every band). Reflectance is stored as DN = (ρ + 0.1) / 0.0001, as
 * raster:bands' scale and offset say; visual is 8-bit RGB, SCL 8-bit classes (4 crop, 5 bare soil, 9 cloud).
 * POST /search answers the scenes that meet the asked bbox, dates and cloud limit, sorted and cut as asked;
 * GET /{scene}/{band}.tif answers a byte range with 206 (and the whole file with 200 when no range is asked).
 */
package ru.melvelix.stubs

import java.net.InetAddress
import java.time.Instant
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import ru.melvelix.app.mapimport.geo.Ellipsoid
import ru.melvelix.app.mapimport.geo.TransverseMercator

object SentinelStandIn {
    const val LAT = 55.75
    const val LON = 37.62
    private const val EPSG = 32637
    private const val HALF = 8000.0

    /** A scene: its date and time, the cloud cover the catalogue states, its clouds (east, north off the centre, radius; m). */
    class Scene(val datetime: String, val cloud: Double, val clouds: List<DoubleArray>) {
        val id = "S2A_37UDB_${datetime.take(10).replace("-", "")}_0_L2A"
    }

    val scenes = listOf(
        Scene("2024-08-20T08:46:21.024Z", 3.1, listOf(doubleArrayOf(6500.0, 6500.0, 900.0))),
        Scene("2024-07-28T08:36:19.511Z", 24.6, listOf(doubleArrayOf(-900.0, 1800.0, 1700.0))),
        Scene("2024-07-05T08:46:20.402Z", 58.0, listOf(doubleArrayOf(600.0, -600.0, 4500.0))),
        Scene("2024-06-14T08:36:18.922Z", 83.0, listOf(doubleArrayOf(0.0, 0.0, 7000.0))),
        Scene("2024-05-10T08:46:22.110Z", 12.0, listOf(doubleArrayOf(-5000.0, -5000.0, 2000.0))),
    )

    // Reflectance of each surface in red, green, blue, nir, nir08, rededge1, swir16.
    private val bands = listOf("red", "green", "blue", "nir", "nir08", "rededge1", "swir16")
    private val cropA = doubleArrayOf(0.04, 0.08, 0.03, 0.42, 0.40, 0.12, 0.18)
    private val cropB = doubleArrayOf(0.07, 0.09, 0.05, 0.30, 0.29, 0.13, 0.24)
    private val bare = doubleArrayOf(0.16, 0.13, 0.10, 0.22, 0.23, 0.19, 0.30)
    private val mark = doubleArrayOf(0.03, 0.08, 0.03, 0.50, 0.48, 0.11, 0.15)
    private val cloud = doubleArrayOf(0.45, 0.46, 0.48, 0.50, 0.50, 0.49, 0.40)

    private val utm = TransverseMercator.utm(Ellipsoid.WGS84, 37, true)
    private val centre = DoubleArray(2).also { utm.forward(LAT, LON, it) }.map { (it / 10).roundToInt() * 10.0 }
    private val files = HashMap<String, ByteArray>()
    private lateinit var host: String

    /** Starts the archive on 127.0.0.1; returns the STAC API's base URL. */
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl?.encodedPath ?: ""
                if (request.method == "POST" && path == "/search") return MockResponse()
                    .setHeader("Content-Type", "application/geo+json").setBody(search(request.body.readUtf8()))
                val (id, band) = Regex("/(\\w+)/(\\w+)\\.tif").matchEntire(path)?.destructured ?: return MockResponse().setResponseCode(404)
                val scene = scenes.firstOrNull { it.id == id } ?: return MockResponse().setResponseCode(404)
                val file = file(scene, band) ?: return MockResponse().setResponseCode(404)
                val range = Regex("bytes=(\\d+)-(\\d+)").matchEntire(request.getHeader("Range") ?: "")?.destructured
                    ?: return MockResponse().setBody(Buffer().write(file))
                val from = range.component1().toInt()
                val to = minOf(range.component2().toInt(), file.size - 1)
                if (from > to) return MockResponse().setResponseCode(416)
                return MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $from-$to/${file.size}")
                    .setBody(Buffer().write(file, from, to - from + 1))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        host = "http://127.0.0.1:${server.port}"
        return host
    }

    private fun search(body: String): String {
        val q = Json.parseToJsonElement(body).jsonObject
        val (w, s, e, n) = q["bbox"]!!.jsonArray.map { it.jsonPrimitive.double }
        val (from, to) = q["datetime"]!!.jsonPrimitive.content.split("/").map(Instant::parse)
        val lte = q["query"]?.jsonObject?.get("eo:cloud_cover")?.jsonObject?.get("lte")?.jsonPrimitive?.double ?: 100.0
        val asc = q["sortby"]?.jsonArray?.firstOrNull()?.jsonObject?.get("direction")?.jsonPrimitive?.content == "asc"
        // The footprint's lon/lat box, from its corners.
        val corners = listOf(-1, 1).flatMap { i -> listOf(-1, 1).map { j ->
            DoubleArray(2).also { utm.inverse(centre[0] + i * HALF, centre[1] + j * HALF, it) } } }
        val hit = corners.minOf { it[1] } <= e && corners.maxOf { it[1] } >= w && corners.minOf { it[0] } <= n && corners.maxOf { it[0] } >= s
        val found = scenes.filter { hit && Instant.parse(it.datetime) in from..to && it.cloud <= lte }
            .sortedBy { it.datetime }.let { if (asc) it else it.reversed() }.take(q["limit"]?.jsonPrimitive?.int ?: 10)
        return buildJsonObject {
            put("type", "FeatureCollection")
            putJsonArray("features") { found.forEach { add(feature(it)) } }
        }.toString()
    }

    private fun feature(sc: Scene): JsonObject = buildJsonObject {
        put("type", "Feature")
        put("id", sc.id)
        putJsonObject("properties") {
            put("datetime", sc.datetime)
            put("eo:cloud_cover", sc.cloud)
            put("proj:code", "EPSG:$EPSG")
            put("mgrs:utm_zone", 37)
            put("mgrs:latitude_band", "U")
            put("mgrs:grid_square", "DB")
            put("earthsearch:boa_offset_applied", false)
        }
        putJsonObject("assets") {
            for (b in bands + "scl" + "visual") putJsonObject(b) {
                put("href", "$host/${sc.id}/$b.tif")
                if (b in bands) putJsonArray("raster:bands") { add(buildJsonObject { put("scale", 0.0001); put("offset", -0.1) }) }
            }
        }
    }

    /** The GeoTIFF of [band] of [sc]: 10 m for red, green, blue, nir and visual, 20 m for the others. */
    @Synchronized
    private fun file(sc: Scene, band: String): ByteArray? {
        val b = bands.indexOf(band)
        if (b < 0 && band != "scl" && band != "visual") return null
        return files.getOrPut("${sc.id}/$band") {
            val px = if (b in 0..3 || band == "visual") 10.0 else 20.0
            val size = (2 * HALF / px).toInt()
            val samples = if (band == "visual") 3 else 1
            val bits = if (b >= 0) 16 else 8
            CogWriter.write(size, size, samples, bits, EPSG, centre[0] - HALF, centre[1] + HALF, px) { e, n, s ->
                val surface = surface(sc, e - centre[0], n - centre[1])
                when {
                    b >= 0 -> (surface[b] * 10000 + 1000).roundToInt()
                    band == "scl" -> if (surface === cloud) 9 else if (surface === bare) 5 else 4
                    else -> (surface[s] / 0.2 * 255).roundToInt().coerceIn(1, 255)
                }
            }
        }
    }

    private fun surface(sc: Scene, dx: Double, dy: Double): DoubleArray = when {
        sc.clouds.any { hypot(dx - it[0], dy - it[1]) < it[2] } -> cloud
        kotlin.math.abs(hypot(dx - 300, dy + 200) - 250) < 30 -> mark
        dx in -1800.0..-600.0 && dy in 500.0..1500.0 -> bare
        (Math.floorDiv(dx.toInt(), 500) + Math.floorDiv(dy.toInt(), 700)) % 2 == 0 -> cropA
        else -> cropB
    }
}

/*
 * Stand-in: the route server (RouteApi.base), which can't be had here. A MockWebServer on 127.0.0.1 answers POST
 * /api/route.php as RouteApi posts it ({"mode","points":[[lon,lat],[lon,lat]]}), for a bearer that is a chat token
 * ChatServer gave out. It routes over a road grid of its own: streets every 0.002° of latitude and 0.003° of
 * longitude, every fourth one paved, the rest dirt; from the crossing nearest the start to the one nearest the target,
 * quickest at the mode's speeds with a cost for each turn; it answers the crossings, a hint at each turn and at the
 * finish, length, time and how far the road ends from the target.
 */
package ru.melvelix.stubs

import java.net.InetAddress
import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import ru.melvelix.app.nav.NavGeo

object RouteStandIn : Dispatcher() {
    const val DLAT = 0.002
    const val DLON = 0.003

    /** Speeds in km/h on paved and on dirt streets, by mode key. */
    private val speeds = mapOf("foot" to (5.0 to 5.0), "bike" to (16.0 to 12.0), "car" to (60.0 to 12.0), "car_dirt" to (60.0 to 35.0))
    private const val TURN_S = 15.0
    private val steps = listOf(1 to 0, 0 to 1, -1 to 0, 0 to -1)   // north, east, south, west, as (di, dj)

    /** Starts the server; returns its scheme and host. */
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.requestUrl?.encodedPath != "/api/route.php" || request.method != "POST") return reply(404, fail("Нет такого адреса"))
        val jwt = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (jwt == null || ChatServer.userOf(jwt) == null) return reply(401, fail("Нужен вход"))
        val args = runCatching { Json.parseToJsonElement(request.body.readUtf8()).jsonObject }.getOrNull()
        val speed = speeds[args?.get("mode")?.jsonPrimitive?.contentOrNull] ?: return reply(400, fail("Неизвестный режим"))
        val pts = runCatching {
            args!!["points"]!!.jsonArray.map { p -> p.jsonArray.let { it[1].jsonPrimitive.double to it[0].jsonPrimitive.double } }
        }.getOrNull()?.takeIf { it.size == 2 } ?: return reply(400, fail("Нужны две точки"))
        return route(pts[0], pts[1], speed)
    }

    private fun route(from: Pair<Double, Double>, to: Pair<Double, Double>, speed: Pair<Double, Double>): MockResponse {
        val a = (from.first / DLAT).roundToInt() to (from.second / DLON).roundToInt()
        val b = (to.first / DLAT).roundToInt() to (to.second / DLON).roundToInt()
        if (abs(a.first - b.first) > 150 || abs(a.second - b.second) > 150) return reply(200, fail("Точки слишком далеко друг от друга"))
        if (a == b) return reply(200, fail("Цель у самой дороги: маршрут не нужен"))
        // The grid around both crossings, with a margin of four streets.
        val i0 = minOf(a.first, b.first) - 4; val ni = abs(a.first - b.first) + 9
        val j0 = minOf(a.second, b.second) - 4; val nj = abs(a.second - b.second) + 9
        fun lat(i: Int) = (i0 + i) * DLAT
        fun lon(j: Int) = (j0 + j) * DLON
        // Dijkstra over (crossing, heading), so that a turn costs time; state = (i * nj + j) * 5 + heading (4: none yet).
        val cost = DoubleArray(ni * nj * 5) { Double.MAX_VALUE }
        val prev = IntArray(cost.size) { -1 }
        val start = ((a.first - i0) * nj + (a.second - j0)) * 5 + 4
        cost[start] = 0.0
        val queue = PriorityQueue<Pair<Double, Int>>(compareBy { it.first }).apply { add(0.0 to start) }
        var end = -1
        while (queue.isNotEmpty()) {
            val (c, s) = queue.poll()
            if (c > cost[s]) continue
            val i = s / 5 / nj; val j = s / 5 % nj; val h = s % 5
            if (i + i0 == b.first && j + j0 == b.second) { end = s; break }
            for ((d, step) in steps.withIndex()) {
                val ti = i + step.first; val tj = j + step.second
                if (ti !in 0 until ni || tj !in 0 until nj) continue
                // A north-south street keeps its longitude index, an east-west one its latitude index.
                val paved = if (step.first != 0) (j + j0) % 4 == 0 else (i + i0) % 4 == 0
                val metres = NavGeo.distance(lat(i), lon(j), lat(ti), lon(tj))
                val t = c + metres / ((if (paved) speed.first else speed.second) / 3.6) + if (h != 4 && h != d) TURN_S else 0.0
                val ts = (ti * nj + tj) * 5 + d
                if (t < cost[ts]) { cost[ts] = t; prev[ts] = s; queue.add(t to ts) }
            }
        }
        val path = generateSequence(end) { prev[it].takeIf { p -> p >= 0 } }.toList().reversed()
        val lats = path.map { lat(it / 5 / nj) }; val lons = path.map { lon(it / 5 % nj) }
        var length = 0.0
        for (k in 1 until path.size) length += NavGeo.distance(lats[k - 1], lons[k - 1], lats[k], lons[k])
        return reply(200, buildJsonObject {
            put("ok", true)
            putJsonArray("coords") { for (k in path.indices) addJsonArray { add(lons[k]); add(lats[k]) } }
            putJsonArray("hints") {
                for (k in 1 until path.size - 1) {
                    val turn = NavGeo.angleDiff(NavGeo.bearing(lats[k], lons[k], lats[k + 1], lons[k + 1]), NavGeo.bearing(lats[k - 1], lons[k - 1], lats[k], lons[k]))
                    if (abs(turn) > 30) addJsonArray { add(k); add(if (turn < 0) 2 else 5) }
                }
                addJsonArray { add(path.size - 1); add(100) }
            }
            put("length_m", length.roundToInt())
            put("time_s", cost[end].roundToInt())
            put("snap_end_m", NavGeo.distance(lats.last(), lons.last(), to.first, to.second).roundToInt())
            put("attribution", "дорожная сетка стенда")
        })
    }

    private fun fail(error: String) = buildJsonObject { put("ok", false); put("error", error) }
    private fun reply(code: Int, body: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}

/*
 * Stand-in: the Open-Meteo forecast service (GET .../v1/forecast), which the app calls directly when its weather
 * proxy fails (Weather.endpoint). It listens on 127.0.0.1 and works a forecast out of the requested position, date
 * and variables with a small model of its own (season and day cycle from latitude and the Sun, clouds, rain and wind
 * from a fixed hash of the place and hour), answering in the JSON layout that Weather.parse reads.
 */
package ru.melvelix.stubs

import java.net.InetAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object ForecastStandIn {
    private val server = MockWebServer()

    /** Starts the service; returns its forecast URL. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
                if (request.method != "GET" || !url.encodedPath.endsWith("/v1/forecast")) return MockResponse().setResponseCode(404)
                return try {
                    val p = { name: String -> url.queryParameter(name) }
                    // Only wind_speed_unit=ms changes the output; this stub gives km/h for any
                    // other value, including mph and kn, unlike Open-Meteo, which converts to
                    // those units. It also ignores temperature_unit, so a request for Fahrenheit
                    // still gets Celsius.
                    val body = forecast(
                        p("latitude")!!.toDouble(), p("longitude")!!.toDouble(),
                        fields(p("current")), fields(p("hourly")), fields(p("daily")),
                        p("forecast_days")?.toInt() ?: 7, if (p("wind_speed_unit") == "ms") 1.0 else 3.6,
                    )
                    MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
                } catch (e: Exception) {
                    MockResponse().setResponseCode(400).setBody("""{"error":true,"reason":"${e.message}"}""")
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}/v1/forecast"
    }

    private fun fields(v: String?) = v?.split(',')?.filter { it.isNotBlank() } ?: emptyList()

    /** A number in 0..1 fixed by the place (0.05° cells) and [k]. */
    private fun hash(lat: Double, lon: Double, k: Long): Double {
        val x = sin((lat * 20).roundToInt() * 12.9898 + (lon * 20).roundToInt() * 78.233 + k * 37.719) * 43758.5453
        return x - floor(x)
    }

    /** The Sun's declination in radians on day [doy] of the year. */
    private fun declination(doy: Int) = -0.4093 * cos(2 * PI * (doy + 10) / 365.0)

    private fun sunAltitude(lat: Double, lon: Double, utc: LocalDateTime): Double {
        val hourAngle = (utc.hour + utc.minute / 60.0 + lon / 15 - 12) * PI / 12
        val phi = Math.toRadians(lat)
        val d = declination(utc.dayOfYear)
        return asin(sin(phi) * sin(d) + cos(phi) * cos(d) * cos(hourAngle))
    }

    /** Every variable of one hour at local time [t]; [utc] is the same moment in UTC. */
    private fun hour(lat: Double, lon: Double, t: LocalDateTime, utc: LocalDateTime, wind: Double): Map<String, Double> {
        // Coldest in mid-January in the north, in mid-July in the south; warmest in the afternoon.
        val season = -sign(lat) * 0.25 * abs(lat) * cos(2 * PI * (t.dayOfYear - 15) / 365.0)
        val daily = 4 * sin(2 * PI * (t.hour - 9) / 24.0)
        val k = t.toLocalDate().toEpochDay() * 24 + t.hour
        // Cloud and rain change slowly: each is blended between the hash of this 6-hour block and the next.
        val w = (k % 6) / 6.0
        val slow = { salt: Long -> hash(lat, lon, k / 6 * 7 + salt) * (1 - w) + hash(lat, lon, (k / 6 + 1) * 7 + salt) * w }
        val cloud = (slow(1) * 110).coerceAtMost(100.0)
        val rainChance = ((cloud - 35) * 1.5).coerceIn(0.0, 100.0)
        val rain = if (slow(2) * 100 < rainChance - 30) (rainChance - 30) / 12 else 0.0
        val temp = 30 - 0.45 * abs(lat) + season + daily - cloud / 40 + (hash(lat, lon, 0) - 0.5) * 4
        val speed = 1 + 9 * slow(3)
        val humidity = (50 + 0.4 * cloud + (if (rain > 0) 10 else 0)).coerceAtMost(100.0)
        val code = when {
            rain > 0 && temp < 0 -> if (rain > 3) 75.0 else if (rain > 1) 73.0 else 71.0
            rain > 0 -> if (rain > 4) 95.0 else if (rain > 3) 65.0 else if (rain > 1) 63.0 else 61.0
            cloud > 95 && humidity > 85 -> 45.0
            else -> listOf(0.0, 1.0, 2.0, 3.0)[(cloud / 25.1).toInt()]
        }
        val altitude = sunAltitude(lat, lon, utc)
        return mapOf(
            "temperature_2m" to temp, "apparent_temperature" to temp - 0.6 * speed + (humidity - 60) / 20,
            "relative_humidity_2m" to humidity, "is_day" to if (altitude > 0) 1.0 else 0.0,
            "precipitation" to rain, "precipitation_probability" to rainChance, "weather_code" to code,
            "cloud_cover" to cloud, "pressure_msl" to 1013 + 18 * (slow(4) - 0.5) - cloud / 12,
            "wind_speed_10m" to speed / wind, "wind_direction_10m" to 360 * slow(5),
            "wind_gusts_10m" to speed * 1.7 / wind,
            "uv_index" to (12 * sin(altitude) * (1 - cloud / 130)).coerceAtLeast(0.0),
        )
    }

    private val INTEGER = setOf("relative_humidity_2m", "is_day", "weather_code", "cloud_cover", "wind_direction_10m",
        "precipitation_probability", "precipitation_probability_max")

    private fun value(name: String, v: Double) =
        if (name in INTEGER) JsonPrimitive(v.roundToInt()) else JsonPrimitive((v * 10).roundToInt() / 10.0)

    /** Sunrise and sunset (local) of [date], or nulls in polar day or night. */
    private fun sunTimes(lat: Double, lon: Double, date: LocalDate, offsetH: Int): List<String?> {
        val d = declination(date.dayOfYear)
        val phi = Math.toRadians(lat)
        val c = (sin(Math.toRadians(-0.833)) - sin(phi) * sin(d)) / (cos(phi) * cos(d))
        if (abs(c) > 1) return listOf(null, null)
        val half = Math.toDegrees(acos(c)) / 15
        val noon = 12 - lon / 15 + offsetH
        return listOf(noon - half, noon + half).map {
            date.atStartOfDay().plusMinutes((it * 60).roundToInt().toLong()).toString()
        }
    }

    fun forecast(lat: Double, lon: Double, current: List<String>, hourly: List<String>, daily: List<String>,
                 days: Int, wind: Double): JsonObject {
        // timezone=auto: the offset of the position's own solar zone.
        val offsetH = (lon / 15).roundToInt()
        val utcNow = LocalDateTime.now(ZoneOffset.UTC).withSecond(0).withNano(0)
        val now = utcNow.plusHours(offsetH.toLong()).let { it.withMinute(it.minute / 15 * 15) }
        val start = now.toLocalDate()
        val at = { t: LocalDateTime -> hour(lat, lon, t, t.minusHours(offsetH.toLong()), wind) }
        val hours = (0 until days * 24).map { start.atStartOfDay().plusHours(it.toLong()) }
        // Each daily variable folds one hourly variable over the day's 24 hours.
        val max = { l: List<Double> -> l.max() }
        val daySource: Map<String, Pair<String, (List<Double>) -> Double>> = mapOf(
            "weather_code" to ("weather_code" to max), "temperature_2m_max" to ("temperature_2m" to max),
            "temperature_2m_min" to ("temperature_2m" to { l -> l.min() }),
            "precipitation_sum" to ("precipitation" to { l -> l.sum() }),
            "precipitation_probability_max" to ("precipitation_probability" to max),
            "wind_speed_10m_max" to ("wind_speed_10m" to max), "uv_index_max" to ("uv_index" to max),
        )
        // The body carries no current_units, hourly_units or daily_units objects, unlike
        // Open-Meteo, which sends one beside each block requested.
        return buildJsonObject {
            put("latitude", lat); put("longitude", lon)
            put("elevation", (hash(lat, lon, 9) * 300).roundToInt().toDouble())
            // The offset is always the solar zone, round(lon/15) hours, whatever the request's
            // timezone parameter says. Open-Meteo instead answers in GMT when timezone is absent
            // and in the place's real zone for auto. At longitude 37.6, for example, this gives
            // GMT+3 and 10800 seconds.
            put("utc_offset_seconds", offsetH * 3600)
            put("timezone", "GMT" + (if (offsetH >= 0) "+" else "") + offsetH)
            if (current.isNotEmpty()) put("current", buildJsonObject {
                val v = at(now)
                put("time", now.toString()); put("interval", 900)
                for (f in current) put(f, value(f, v[f] ?: error("Cannot initialize Variable from invalid String value $f")))
            })
            if (hourly.isNotEmpty()) put("hourly", buildJsonObject {
                val rows = hours.map(at)
                put("time", buildJsonArray { hours.forEach { add(JsonPrimitive(it.toString())) } })
                for (f in hourly) {
                    if (f !in rows[0]) error("Cannot initialize Variable from invalid String value $f")
                    put(f, buildJsonArray { rows.forEach { add(value(f, it.getValue(f))) } })
                }
            })
            if (daily.isNotEmpty()) put("daily", buildJsonObject {
                val dates = (0 until days).map { start.plusDays(it.toLong()) }
                val sun = dates.map { sunTimes(lat, lon, it, offsetH) }
                put("time", buildJsonArray { dates.forEach { add(JsonPrimitive(it.toString())) } })
                for (f in daily) put(f, buildJsonArray {
                    dates.forEachIndexed { i, date ->
                        when (f) {
                            "sunrise" -> add(JsonPrimitive(sun[i][0]))
                            "sunset" -> add(JsonPrimitive(sun[i][1]))
                            else -> {
                                val (source, fold) = daySource[f] ?: error("Cannot initialize Variable from invalid String value $f")
                                add(value(f, fold((0 until 24).map { h -> at(date.atTime(h, 0)).getValue(source) })))
                            }
                        }
                    }
                })
            })
        }
    }
}

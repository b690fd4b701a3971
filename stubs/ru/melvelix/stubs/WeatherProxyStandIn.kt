/*
 * Stand-in: the app's own weather proxy (POST .../api/weather.php, WeatherRepo.proxy). It takes {"lat":..,"lon":..}
 * as the app sends it and, as the real proxy does with Open-Meteo, asks the forecast service (here the
 * ForecastStandIn at the URL it is started with) for the variables the app reads, answering with that JSON as is.
 */
package ru.melvelix.stubs

import java.net.InetAddress
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object WeatherProxyStandIn {
    private val server = MockWebServer()
    private val client = OkHttpClient()

    private const val VARIABLES = "&current=temperature_2m,relative_humidity_2m,apparent_temperature,is_day," +
        "precipitation,weather_code,cloud_cover,pressure_msl,wind_speed_10m,wind_direction_10m,wind_gusts_10m" +
        "&hourly=temperature_2m,precipitation_probability,precipitation,weather_code,wind_speed_10m,is_day" +
        "&daily=weather_code,temperature_2m_max,temperature_2m_min,sunrise,sunset,precipitation_sum," +
        "precipitation_probability_max,wind_speed_10m_max,uv_index_max" +
        "&timezone=auto&forecast_days=10&wind_speed_unit=ms"

    /** Starts the proxy in front of the forecast service at [forecastUrl]; returns the proxy's URL. */
    fun start(forecastUrl: String): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method != "POST" || request.path != "/api/weather.php") return MockResponse().setResponseCode(404)
                val at = try {
                    Json.parseToJsonElement(request.body.readUtf8()).jsonObject.let {
                        it["lat"]!!.jsonPrimitive.double to it["lon"]!!.jsonPrimitive.double
                    }
                } catch (e: Exception) {
                    return MockResponse().setResponseCode(400).setBody("""{"error":"bad request"}""")
                }
                val url = forecastUrl + "?latitude=%.4f&longitude=%.4f".format(Locale.US, at.first, at.second) + VARIABLES
                return try {
                    client.newCall(Request.Builder().url(url).build()).execute().use {
                        MockResponse().setResponseCode(if (it.isSuccessful) 200 else 502)
                            .setHeader("Content-Type", "application/json").setBody(it.body!!.string())
                    }
                } catch (e: Exception) {
                    MockResponse().setResponseCode(502).setBody("""{"error":"upstream"}""")
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}/api/weather.php"
    }
}

/*
 * Loads a forecast for the phone's last known position and caches the raw response body in
 * SharedPreferences. load picks a location and, unless forced, returns the cached forecast without
 * any network call when it is recent and for nearly the same spot. Otherwise it calls fetch, which
 * POSTs grid-snapped coordinates to the proxy and falls back to a direct GET. On success it stores
 * the body, the time, a place name and the coordinates; on failure it returns the cached body
 * marked stale, or rethrows when nothing is cached.
 */
package ru.melvelix.app.weather

import android.content.Context
import android.location.Geocoder
import android.location.LocationManager
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WeatherRepo {

    /**
     * stale is true only on the failure path that shows the cached forecast; error holds a
     * user-facing message and is also set after a successful fetch when there was no current
     * location.
     */
    data class Result(
        val forecast: Forecast,
        val place: String,      // имя места под прогнозом
        val stale: Boolean,
        val error: String?
    )

    private const val PREFS = "weather"
    /**
     * 30 minutes, which is 1,800,000 ms.
     */
    private const val FRESH_MS = 30 * 60 * 1000L

    /** Серверный прокси. */
    const val PROXY = "https://app-host.example/api/weather.php"
    /**
     * fetch reads this var on every call, so assigning it redirects later requests.
     */
    var proxy: String = PROXY

    private fun location(ctx: Context): Pair<Double, Double>? = try {
        // Any throwable here, such as a missing location permission, makes the result null.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Failures of single providers are dropped, and the newest fix by time wins.
        listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
            ?.let { it.latitude to it.longitude }
    } catch (e: Throwable) { null }

    /** Округление координаты до сетки 0.05°. */
    internal fun cell(v: Double) = Math.rint(v / 0.05) * 0.05

    /** 1-я попытка — серверный прокси по СЕТОЧНОЙ точке; fallback — прямо. */
    private fun fetch(lat0: Double, lon0: Double): String {
        // Example: 51.6712 / 0.05 = 1033.42, rint gives 1033, times 0.05 gives 51.65.
        val lat = cell(lat0); val lon = cell(lon0)
        return try {
            // Locale.US keeps a dot as the decimal separator, so the JSON stays valid in locales
            // that use a comma.
            val body = """{"lat":%.2f,"lon":%.2f}""".format(Locale.US, lat, lon)
            post(proxy, body)
        } catch (e1: Exception) {
            try {
                get(Weather.url(lat, lon))
            } catch (e2: Exception) {
                // The message carries both failure reasons.
                throw java.io.IOException("сервер КАРТОВЕДА: ${e1.message}; напрямую: ${e2.message}")
            }
        }
    }

    private fun post(url: String, body: String): String {
        val c = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 20000
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "MELVELIX-Android")
        }
        return try {
            // The body must be written before responseCode is read, because reading it sends the
            // request.
            c.outputStream.use { it.write(body.toByteArray()) }
            // A non-200 status becomes an exception, so fetch moves on to its fallback.
            if (c.responseCode != 200) throw java.io.IOException("HTTP ${c.responseCode}")
            c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally { c.disconnect() }
    }

    private fun get(url: String): String {
        val c = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
            connectTimeout = 12000; readTimeout = 20000
            setRequestProperty("User-Agent", "MELVELIX-Android")
        }
        return try {
            if (c.responseCode != 200) throw java.io.IOException("HTTP ${c.responseCode}")
            c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally { c.disconnect() }
    }

    /** Место под прогнозом: «Воронеж, Воронежская область».
     *  Если не нашлось — null, тогда вызывающий берёт координаты. */
    @Suppress("DEPRECATION")
    private fun placeName(ctx: Context, lat: Double, lon: Double): String? = try {
        // Uses locality, or subAdminArea when locality is missing, plus adminArea; distinct drops
        // the second name when both are equal, and a blank result becomes null.
        if (!Geocoder.isPresent()) null
        else Geocoder(ctx, Locale("ru")).getFromLocation(lat, lon, 1)
            ?.firstOrNull()?.let { a ->
                listOfNotNull(a.locality ?: a.subAdminArea, a.adminArea)
                    .distinct().joinToString(", ")
            }?.takeIf { it.isNotBlank() }
    } catch (e: Throwable) { null }

    private fun coords(lat: Double, lon: Double): String {
        // Example: lat -33.874 gives "33,87° ю. ш." because the ru locale formats with a comma.
        val la = "%.2f° %s".format(Locale("ru"), abs(lat), if (lat >= 0) "с. ш." else "ю. ш.")
        val lo = "%.2f° %s".format(Locale("ru"), abs(lon), if (lon >= 0) "в. д." else "з. д.")
        return "$la, $lo"
    }

    suspend fun load(ctx: Context, force: Boolean = false): Result = withContext(Dispatchers.IO) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cachedJson = sp.getString("json", null)
        val cachedAt = sp.getLong("at", 0)
        val cachedPlace = sp.getString("place", null)
        val loc = location(ctx) // может быть null (нет разрешения/сигнала)
        // Кэш годен только для той же точки: сдвиг с прошлого раза меньше 0.05°.
        val fromLat = sp.getFloat("lat", 999f).toDouble()
        // The default 999 cannot be a real coordinate, so with no saved point and a known
        // location, sameSpot is false.
        val fromLon = sp.getFloat("lon", 999f).toDouble()
        // A missing location counts as the same spot, so a fresh cache is still used; the distance
        // is compared in plain degrees against a 0.05° radius.
        val sameSpot = loc == null ||
            ((fromLat - loc.first) * (fromLat - loc.first) +
             (fromLon - loc.second) * (fromLon - loc.second) < 0.05 * 0.05)
        // Свежий кэш той же точки — без сети.
        if (!force && cachedJson != null && sameSpot &&
            System.currentTimeMillis() - cachedAt < FRESH_MS) {
            return@withContext Result(Weather.parse(cachedJson, cachedAt),
                cachedPlace ?: "", false, null)
        }
        // Нет текущей точки → последняя сохранённая, иначе по умолчанию Москва.
        val (lat, lon) = loc ?: (
            sp.getFloat("lat", 55.7558f).toDouble() to
            sp.getFloat("lon", 37.6173f).toDouble())
        // Without a current fix, the last saved point is used, or Moscow's coordinates when none
        // was saved.
        try {
            val body = fetch(lat, lon)
            val now = System.currentTimeMillis()
            val fc = Weather.parse(body, now)
            val place = placeName(ctx, lat, lon) ?: coords(lat, lon)
            // The unsnapped coordinates are saved; apply writes in the background.
            sp.edit().putString("json", body).putLong("at", now)
                .putString("place", place)
                .putFloat("lat", lat.toFloat()).putFloat("lon", lon.toFloat())
                .apply()
            Result(fc, place, false,
                if (loc == null) "нет свежей точки телефона — прогноз для последнего места"
                else null)
        } catch (e: Exception) {
            // This also catches parse errors, and the cached body is re-parsed with its original
            // timestamp.
            if (cachedJson != null)
                Result(Weather.parse(cachedJson, cachedAt), cachedPlace ?: "", true,
                    "нет связи — показан прогноз, полученный ранее")
            else throw e
        }
    }
}

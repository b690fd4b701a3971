/*
 * Tests of the weather rules without any UI. They cover the cache behind WeatherRepo.load, the
 * parsing of a forecast JSON by Weather.parse, and the field notes that Weather.fieldNotes derives
 * from a forecast. The phone's position comes from a last-known GPS fix planted in Robolectric's
 * LocationManager. The proxy and the direct endpoint are global and changed by tests, so their
 * original values are kept at construction and written back after each test.
 */
package ru.melvelix.app.weather

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeatherRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val proxy = WeatherRepo.proxy
    private val endpoint = Weather.endpoint

    @After fun servicesBack() {
        WeatherRepo.proxy = proxy
        Weather.endpoint = endpoint
    }

    private fun standAt(lat: Double, lon: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix is stamped with the current time, so it counts as a recent position.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    @Test fun freshCacheServesTheSameSpotOnly() = runBlocking {
        standAt(55.7558, 37.6173)
        val first = WeatherRepo.load(app)
        // use() closes the socket at once, so nothing listens on that port and any request to
        // either service fails.
        ServerSocket(0).use { WeatherRepo.proxy = "http://127.0.0.1:${it.localPort}/"; Weather.endpoint = WeatherRepo.proxy }
        val again = WeatherRepo.load(app)
        // With both services unreachable, an equal, non-stale forecast without error can only come
        // from the cache.
        assertEquals(first.forecast, again.forecast)
        assertFalse(again.stale)
        assertNull(again.error)
        // Moving 0.06° north, about 6.7 km, makes the cached forecast count as stale for the new
        // spot.
        standAt(55.7558 + 0.06, 37.6173)
        assertTrue(WeatherRepo.load(app).stale)
    }

    @Test fun parseFillsShortColumnsAndNulls() {
        // The JSON has a one-value rain column for two hours, a null temperature, no is_day, a
        // null sunrise and no uv, so each missing value must fall back to a default.
        val f = Weather.parse("""{"latitude":1,"longitude":2,"current":{"time":"2026-05-01T10:15","pressure_msl":1000,
            "wind_speed_10m":3},"hourly":{"time":["2026-05-01T10:00","2026-05-01T11:00"],"temperature_2m":[5,null],
            "weather_code":[3,61],"wind_speed_10m":[1,2],"precipitation_probability":[40]},
            "daily":{"time":["2026-05-01"],"weather_code":[3],"temperature_2m_max":[9],"temperature_2m_min":[1],
            "sunrise":[null],"sunset":["2026-05-01T20:30"],"precipitation_sum":[0],"wind_speed_10m_max":[7]}}""", 5L)
        assertEquals(1000.0, f.now.pressureHpa, 0.0)
        // The short column is padded with 0 for the second hour.
        assertEquals(listOf(40, 0), f.hours.map { it.rainChance })
        assertEquals(0.0, f.hours[1].temp, 0.0)
        assertTrue(f.hours[1].isDay)
        assertNull(f.days[0].sunrise)
        assertEquals(7.0, f.days[0].windMax, 0.0)
        assertEquals(0.0, f.days[0].uv, 0.0)
    }

    /**
     * Builds a forecast at 10:20 whose hours start at 10:00, one per (chance, mm) pair, with a
     * single day whose low is tMin.
     */
    private fun forecast(code: Int, precipitation: Double, gusts: Double, rain: List<Pair<Int, Double>>, tMin: Double) =
        LocalDateTime.of(2026, 5, 1, 10, 20).let { t ->
            Forecast(0.0, 0.0, "", 0.0,
                Now(t, 10.0, 8.0, 60, true, precipitation, code, 50, 1010.0, 3.0, 90, gusts),
                rain.mapIndexed { i, (chance, mm) -> Hour(t.withMinute(0).plusHours(i.toLong()), 10.0, chance, mm, code, 3.0, true) },
                listOf(Day(LocalDate.of(2026, 5, 1), code, 8.0, tMin, null, null, 0.0, 0, 3.0, 1.0)))
        }

    @Test fun fieldNotesTellRainWindAndFrost() {
        // It is raining now with 90 % at 10:00, 40 % at 11:00 and 20 % at 12:00, and the note
        // names 12:00 as the end of the rain.
        assertEquals(listOf("осадки сейчас, стихнут к 12:00"),
            Weather.fieldNotes(forecast(61, 0.5, 5.0, listOf(90 to 1.0, 40 to 0.0, 20 to 0.0), 5.0)))
        // With no rain now and 60 % at 11:00, the rain note starts at that hour, and gusts of 16
        // m/s give the forest warning.
        assertEquals(listOf("дождь с 11:00 (60 %) — возьмите накидку", "порывы до 16 м/с — в лесу опасно: сухостой и ветки"),
            Weather.fieldNotes(forecast(2, 0.0, 16.0, listOf(10 to 0.0, 60 to 0.0), 5.0)))
        // Only 10 % rain chance gives the dry note, gusts of 10 m/s give the milder wind note, and
        // a low of -2 gives the frost note.
        assertEquals(listOf("в ближайшие 12 часов сухо", "ветрено, порывы до 10 м/с", "ночью заморозок до -2°"),
            Weather.fieldNotes(forecast(0, 0.0, 10.0, listOf(10 to 0.0), -2.0)))
    }
}

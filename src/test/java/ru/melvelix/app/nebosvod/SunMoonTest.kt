package ru.melvelix.app.nebosvod

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the sun and moon line rests on: where a body stands, events that don't come, phase words. */
class SunMoonTest {
    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()

    @Test
    fun altAzMeasuresFromNorthEastwardWithEastLongitude() {
        // The celestial pole stands at the latitude's height, due north.
        val pole = SunMoon.altAz(0.0, 90.0, 55.75, 37.62, 2461000.5)
        assertEquals(55.75, pole.alt, 1e-6)
        assertEquals(0.0, pole.az, 1e-6)
        // Moscow's solar noon at the June solstice (09:31 UTC): the Sun due south at 90 − 55.75 + 23.44.
        val noon = SunMoon.sky(55.75, 37.62, ms("2026-06-21T09:31:00Z"))
        assertEquals(180.0, noon.sun.az, 2.0)
        assertEquals(57.69, noon.sun.alt, 0.2)
        assertTrue(noon.sunUp)
        assertEquals(ms("2026-06-21T18:18:00Z").toDouble(), noon.sunset!!.toDouble(), 4 * 60_000.0)
    }

    @Test
    fun polarNightAndPolarDayHaveNoSunriseOrSunset() {
        val night = SunMoon.sky(78.22, 15.65, ms("2026-12-21T11:00:00Z"))
        assertFalse(night.sunUp)
        assertNull(night.sunrise)
        assertNull(night.sunset)
        val day = SunMoon.sky(78.22, 15.65, ms("2026-06-21T23:00:00Z"))
        assertTrue(day.sunUp)
        assertNull(day.sunset)
        assertNull(day.duskEnd)
    }

    @Test
    fun phaseWords() {
        assertEquals("новолуние", SunMoon.phaseWord(0.02, true))
        assertEquals("полнолуние", SunMoon.phaseWord(0.98, false))
        assertEquals("первая четверть", SunMoon.phaseWord(0.5, true))
        assertEquals("последняя четверть", SunMoon.phaseWord(0.55, false))
        assertEquals("растущая", SunMoon.phaseWord(0.3, true))
        assertEquals("убывающая", SunMoon.phaseWord(0.8, false))
    }
}

/*
 * Checks GnssVerdict's rules on hand-made satellites, with no device. sat builds a GPS satellite
 * with svid 1 and C/N0 35, varying only elevation, azimuth, use in the fix and carrier frequency;
 * verdict wraps a list and an accuracy into a GnssSnapshot at 55, 37, with a fix age of 1 unless
 * given, and evaluates it. The tests pin the level thresholds, headline and advice texts, HDOP,
 * the widest azimuth gap, side names, plural forms, L5 detection and constellation lookup.
 */
package ru.melvelix.app.nebosvod

import android.location.GnssStatus
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.melvelix.app.nebosvod.GnssVerdict.Level

/** The rules the verdict line rests on: levels, HDOP, the open-sky gap, sides, plurals and L5. */
class GnssVerdictTest {
    /**
     * Defaults to used with no carrier frequency, so isL5 is false unless hz is given.
     */
    private fun sat(el: Float, az: Float, used: Boolean = true, hz: Double? = null) =
        Sat(Constellation.GPS, 1, el, az, 35f, used, hz)

    /** Eight used satellites, one every 45°, HDOP 0.94. */
    private val open = List(8) { sat(if (it % 2 == 0) 20f else 60f, it * 45f) }

    /**
     * age is the fix's age in seconds: 29 still counts, 30 no longer does.
     */
    private fun verdict(sats: List<Sat>, acc: Float?, age: Long? = 1) = GnssVerdict.evaluate(GnssSnapshot(sats, acc, age, 55.0, 37.0, 1))

    @Test
    fun levelNeedsAccuracyEnoughSatellitesGoodGeometryAndAnOpenSky() {
        // 4 m with all eight satellites used and spread every 45° gives GOOD.
        val good = verdict(open, 4f)
        assertEquals(Level.GOOD, good.level)
        assertEquals("точность 4 м · 8 из 8 спутников", good.headline)
        assertEquals("метку можно ставить", good.advice)
        // Each lone failing condition lowers the level: 8 m or seven satellites give FAIR, while
        // 13 m, or only four satellites even at 3 m, give WAIT.
        assertEquals(Level.FAIR, verdict(open, 8f).level)
        assertEquals(Level.FAIR, verdict(open.take(7), 4f).level)
        assertEquals(Level.WAIT, verdict(open, 13f).level)
        assertEquals(Level.WAIT, verdict(open.take(4), 3f).level)
        // A fix 30 s old or older no longer gives the accuracy.
        assertEquals(Level.GOOD, verdict(open, 4f, age = 29).level)
        // At 30 s the accuracy is dropped, so the headline reports no coordinates and the level is
        // WAIT.
        val stale = verdict(open, 4f, age = 30)
        assertEquals(Level.WAIT, stale.level)
        assertEquals("координат пока нет · 8 из 8 спутников", stale.headline)
        assertEquals("ждём первое определение координат", stale.advice)
        // Eight satellites over 200° of sky: geometry passes (HDOP 1.3), the 160° gap in the west keeps it at FAIR.
        val halfSky = listOf(10f, 50f, 20f, 70f, 15f, 40f, 25f, 80f).mapIndexed { i, el -> sat(el, i * 200f / 7) }
        // Azimuths i·200/7 run from 0° to 200°, so the widest gap is 160°, from 200° to 360°,
        // centred on 280°, the west.
        val fair = verdict(halfSky, 4f)
        assertEquals(Level.FAIR, fair.level)
        assertEquals("метка встанет с запасом в несколько метров · спутников нет на западе — небо там закрыто", fair.advice)
    }

    @Test
    fun noSatellitesIsNoneAndOnlyUsedOnesCount() {
        // An empty list is NONE, whatever the accuracy.
        val none = verdict(emptyList(), 3f)
        assertEquals(Level.NONE, none.level)
        assertEquals("спутников не слышно", none.headline)
        // Heard but not used, one of them under the horizon: visible counts elevation above 0 only.
        val heard = verdict(listOf(sat(30f, 10f, false), sat(40f, 200f, false), sat(-3f, 90f, false)), 3f)
        // With none used the level is WAIT; «0 из 2» counts only the two satellites above the
        // horizon, the one at −3° is left out.
        assertEquals(Level.WAIT, heard.level)
        assertEquals("точность 3 м · 0 из 2 спутников", heard.headline)
        // No HDOP without used satellites.
        assertNull(heard.hdop)
    }

    @Test
    fun hdopFromTheGeometryOfTheUsedSatellites() {
        // One at the zenith and three on the horizon 120° apart: Q_ee = Q_nn = 2/3.
        val h = GnssVerdict.hdop(listOf(sat(90f, 0f), sat(0f, 0f), sat(0f, 120f), sat(0f, 240f)))!!
        // HDOP = sqrt(Q_ee + Q_nn) = sqrt(2/3 + 2/3) = sqrt(4/3).
        assertEquals(sqrt(4.0 / 3), h, 1e-9)
        // Fewer than four satellites, or four in one spot, give no HDOP.
        assertNull(GnssVerdict.hdop(open.take(3)))
        assertNull(GnssVerdict.hdop(List(4) { sat(30f, 60f) }))
    }

    @Test
    fun largestGapWrapsPastNorthAndSidesFoldAzimuths() {
        // The pair is (centre, width). Sorted 10, 20, 350: the gap from 20 to 350 is 330°, the
        // widest, and its centre is 185°.
        assertEquals(185.0 to 330.0, GnssVerdict.largestGap(listOf(350.0, 10.0, 20.0)))
        // Between 10 and 300 lie 290°, against 70° across north; centre 10 + 145 = 155.
        assertEquals(155.0 to 290.0, GnssVerdict.largestGap(listOf(10.0, 300.0)))
        // −10 is folded to 350; one satellite leaves a 360° gap, centred 180° away at 170.
        assertEquals(170.0 to 360.0, GnssVerdict.largestGap(listOf(-10.0)))
        // With no satellites there is no centre and the gap is the whole 360°.
        assertEquals(null to 360.0, GnssVerdict.largestGap(emptyList()))
        // Azimuths are folded into 0–360 first: −10 counts as 350 and 540 as 180. 22.5 already
        // falls to the north-east, while 337.4 still falls to the north-west.
        assertEquals("севере", GnssVerdict.sideOf(350.0))
        assertEquals("севере", GnssVerdict.sideOf(-10.0))
        assertEquals("северо-востоке", GnssVerdict.sideOf(22.5))
        assertEquals("юге", GnssVerdict.sideOf(540.0))
        assertEquals("северо-западе", GnssVerdict.sideOf(337.4))
    }

    @Test
    fun russianPluralForms() {
        // Ending in 1 but not 11 takes "one"; ending in 2–4 but not 12–14 takes "few"; all the
        // rest, 0, 11–14 and 111 among them, take "many".
        val forms = mapOf(1 to "one", 2 to "few", 4 to "few", 5 to "many", 11 to "many", 12 to "many", 14 to "many", 21 to "one", 22 to "few", 111 to "many", 0 to "many")
        for ((n, form) in forms) assertEquals("$n", form, GnssVerdict.plural(n, "one", "few", "many"))
    }

    @Test
    fun dualFrequencyOnlyFromAUsedL5Signal() {
        // 1176.45 and 1179 MHz count as L5; 1575.42 MHz, 1278.75 MHz and no frequency do not.
        assertTrue(sat(30f, 0f, hz = 1_176_450_000.0).isL5)
        assertTrue(sat(30f, 0f, hz = 1_179_000_000.0).isL5)
        assertFalse(sat(30f, 0f, hz = 1_575_420_000.0).isL5)
        assertFalse(sat(30f, 0f, hz = 1_278_750_000.0).isL5)
        assertFalse(sat(30f, 0f).isL5)
        // A single used L5 satellite among seven adds the dual-frequency note to the end of the
        // advice; an unused one does not set dualFrequency.
        val withL5 = open.take(7) + sat(45f, 300f, hz = 1_176_450_000.0)
        assertTrue(verdict(withL5, 4f).advice.endsWith("двухчастотный приём — меньше ошибок от отражений"))
        assertFalse(verdict(open + sat(45f, 300f, used = false, hz = 1_176_450_000.0), 4f).dualFrequency)
    }

    @Test
    fun unknownConstellationCodesFallBackToOther() {
        // A code with no known constellation maps to UNKNOWN.
        assertEquals(Constellation.GLONASS, Constellation.of(GnssStatus.CONSTELLATION_GLONASS))
        assertEquals(Constellation.UNKNOWN, Constellation.of(42))
    }
}

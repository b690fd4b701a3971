/*
 * Drives the «Небосвод» screen through its destination on a Robolectric device, feeding it
 * GnssStatus reports, GPS fixes and rotation-vector events, and checks the verdict lines,
 * constellation chips and the sky plot. The plot is checked from saved screenshots: centroidInPlot
 * reads the PNG that saveScreen wrote under target/screens and finds each constellation's colour
 * between the chips and the signal section, so a test has to save the screen before measuring it.
 * The Sun and Moon lines are checked against the test's own low-precision sun altitude and moon
 * phase, and nextClock turns a shown HH:mm into the moment it means. ProvidersOnlyLocationManager
 * makes a request for a missing provider throw.
 */
package ru.melvelix.app.nebosvod

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowSensor
import ru.melvelix.app.Route
import ru.melvelix.app.appRule
import ru.melvelix.app.navigation.NebosvodDestination
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp

/** «Небосвод» through NebosvodDestination in a NavHost; Robolectric's LocationManager is the receiver, its SensorManager the compass. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class NebosvodScreenTest {
    /**
     * Compose rule over a ComponentActivity; showApp and saveScreen are called on it.
     */
    @get:Rule val rule = appRule<ComponentActivity>()

    private val app: android.app.Application = ApplicationProvider.getApplicationContext()
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * A plain «Приборы» screen to navigate from, so back has somewhere to return to.
     */
    private val tools = Route("tools") { _, _ -> Text("Приборы") }
    private val nebosvod = Route("nebosvod") { nav, entry -> NebosvodDestination(nav)(entry) }

    /**
     * Called in each test that needs it; the no-permission test grants only after the request.
     */
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun open() = rule.showApp("nebosvod", nebosvod)

    /** One satellite: constellation, svid, elevation, azimuth, C/N0, used in the fix, carrier in Hz (0 for none). */
    private data class S(val type: Int, val svid: Int, val el: Float, val az: Float, val cn0: Float, val used: Boolean, val hz: Float = 0f)

    /**
     * Each satellite is given ephemeris and almanac; the carrier-frequency flag is set only when
     * hz > 0, and baseband C/N0 is left out.
     */
    private fun feed(vararg sats: S) {
        val b = GnssStatus.Builder()
        for (s in sats) b.addSatellite(s.type, s.svid, s.cn0, s.el, s.az, true, true, s.used, s.hz > 0f, s.hz, false, 0f)
        // One status carries every satellite given; the poor-sky check shows it replaces the
        // previous sky.
        shadowOf(lm).sendGnssStatus(b.build())
        rule.waitForIdle()
    }

    private fun fix(lat: Double, lon: Double, accuracy: Float) {
        // The source asks for a fix a second; the receiver keeps to that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            // this.accuracy is the Location's field; the bare name is the parameter.
            latitude = lat; longitude = lon; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(lm).simulateLocation(l)
        rule.waitForIdle()
    }

    /**
     * Substring match, since each shown line joins several parts.
     */
    private fun text(s: String) = rule.onNodeWithText(s, substring = true)

    /**
     * Bounds in window pixels, the same frame as the saved screenshot.
     */
    private fun bounds(s: String): Rect = text(s).fetchSemanticsNode().boundsInWindow

    /** Centre of the pixels of [argb] (±[tol] a channel) that the screenshot [name] has between the chips and the signal bars. */
    private fun centroidInPlot(name: String, argb: Long, tol: Int = 0): Pair<Float, Float>? {
        // The plot lies below the chip row, found by its «GPS » chip, and above the «Сила сигнала»
        // heading.
        val top = bounds("GPS ").bottom.toInt()
        val bottom = bounds("Сила сигнала").top.toInt()
        // Reads the file saveScreen wrote, so that call must come first in the same test.
        val bytes = java.io.File("target/screens/$name.png").readBytes()
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        var n = 0; var sx = 0f; var sy = 0f
        // Scans every column of each row in the band.
        for (y in top until bottom) for (x in 0 until bmp.width) {
            val p = bmp.getPixel(x, y)
            // Compares the blue, green and red bytes (shifts 0, 8 and 16), each within tol; alpha
            // is ignored.
            val near = (0..2).all { k -> abs(((p shr (8 * k)) and 0xFF) - ((argb shr (8 * k)).toInt() and 0xFF)) <= tol }
            if (near) { n++; sx += x; sy += y }
        }
        // null when no pixel matches, which is how a test shows a constellation is not drawn.
        return if (n == 0) null else sx / n to sy / n
    }

    // Used GPS satellites all in the east half, used Galileo all in the west, GLONASS at north and south, BeiDou under the horizon.
    private val goodSky = arrayOf(
        S(GnssStatus.CONSTELLATION_GPS, 3, 25f, 30f, 41f, true, 1_176_450_000f),
        S(GnssStatus.CONSTELLATION_GPS, 7, 60f, 70f, 38f, true),
        S(GnssStatus.CONSTELLATION_GPS, 11, 35f, 110f, 36f, true),
        S(GnssStatus.CONSTELLATION_GPS, 19, 15f, 150f, 30f, true),
        S(GnssStatus.CONSTELLATION_GALILEO, 4, 40f, 210f, 35f, true),
        S(GnssStatus.CONSTELLATION_GALILEO, 12, 20f, 250f, 33f, true),
        S(GnssStatus.CONSTELLATION_GALILEO, 25, 70f, 290f, 40f, true),
        S(GnssStatus.CONSTELLATION_GALILEO, 31, 30f, 330f, 31f, true),
        S(GnssStatus.CONSTELLATION_GLONASS, 5, 45f, 0f, 37f, true),
        S(GnssStatus.CONSTELLATION_GLONASS, 14, 50f, 180f, 34f, true),
        S(GnssStatus.CONSTELLATION_BEIDOU, 21, -5f, 95f, 12f, false),
    )

    @Test
    fun satellitesAndFixShowVerdictChipsAndSkyPlot() {
        grant()
        open()
        // Spreads the array into the vararg.
        feed(*goodSky)
        fix(55.7558, 37.6173, 3f)
        // «10 из 10»: the BeiDou satellite below the horizon is not counted, and the other ten are
        // all used.
        text("МОЖНО СТАВИТЬ МЕТКУ · точность 3 м · 10 из 10 спутников").assertIsDisplayed()
        text("метку можно ставить · двухчастотный приём").assertIsDisplayed()
        // The BeiDou chip still counts the heard satellite: 0 used of 1.
        for (chip in listOf("GPS 4/4", "Galileo 4/4", "ГЛОНАСС 2/2", "BeiDou 0/1")) text(chip).assertIsDisplayed()
        rule.saveScreen("nebosvod-good-sky")
        // North is up: the GPS satellites are drawn right of the Galileo ones, each at its own colour.
        val gps = centroidInPlot("nebosvod-good-sky", Constellation.GPS.color)!!
        val gal = centroidInPlot("nebosvod-good-sky", Constellation.GALILEO.color)!!
        // Centroids must lie more than 100 px apart across the plot.
        assertTrue("GPS at $gps east of Galileo at $gal", gps.first > gal.first + 100)
        // A satellite below the horizon is not drawn.
        assertEquals(null, centroidInPlot("nebosvod-good-sky", Constellation.BEIDOU.color))

        // A poor sky: four satellites low in the south-east, 25 m.
        feed(
            S(GnssStatus.CONSTELLATION_GPS, 3, 10f, 100f, 24f, true),
            S(GnssStatus.CONSTELLATION_GPS, 7, 20f, 120f, 22f, true),
            S(GnssStatus.CONSTELLATION_GLONASS, 5, 15f, 150f, 20f, true),
            S(GnssStatus.CONSTELLATION_GLONASS, 14, 30f, 170f, 26f, true),
        )
        // A 25 m fix after the poor sky.
        fix(55.7558, 37.6173, 25f)
        text("ПОДОЖДИТЕ · точность 25 м · 4 из 4 спутников").assertIsDisplayed()
        // Azimuths 100°–170° leave a 290° gap from 170° round to 100°, centred on 315°, the
        // north-west; the advice then adds that few satellites are working.
        text("лучше подождать на открытом месте · спутников нет на северо-западе — небо там закрыто · мало спутников в работе").assertIsDisplayed()
        text("GPS 2/2").assertIsDisplayed()
        text("ГЛОНАСС 2/2").assertIsDisplayed()
        rule.saveScreen("nebosvod-poor-sky")
        // No Galileo colour is left, so the old sky is not kept.
        assertEquals(null, centroidInPlot("nebosvod-poor-sky", Constellation.GALILEO.color))
    }

    @Test
    fun sunAndMoonLineForTheFixPlaceAndTime() {
        grant()
        open()
        val lat = 55.7558; val lon = 37.6173
        fix(lat, lon, 4f)
        // The Sun line appears only once there is a fix.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("☉", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.saveScreen("nebosvod-sun-moon")
        // Taken after the line appeared; the event it names is at minute resolution.
        val now = System.currentTimeMillis()
        // Joins the node's text parts into one string.
        val sunLine = text("☉").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        val moonLine = text("☾ Луна: ").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

        // The event the line names is when the Sun, by a formula of our own, crosses −0.833° at the fix's place.
        val up = sunAltitude(lat, lon, now) > -0.833
        // With the Sun up the line names sunset, otherwise sunrise.
        val event = Regex(if (up) "закат (\\d\\d:\\d\\d)" else "восход (\\d\\d:\\d\\d)").find(sunLine)!!.groupValues[1]
        assertTrue(sunLine, sunLine.startsWith(if (up) "☉ светлого времени ещё" else "☉ Солнце под горизонтом"))
        // The moment of that HH:mm, today or the next day.
        val at = nextClock(event, now)
        // Altitude relative to −0.833° at the event's minute and one minute later; a sunset has to
        // cross downward (before ≥ −0.05, after ≤ 0.05) and a sunrise upward.
        val before = sunAltitude(lat, lon, at) + 0.833
        val after = sunAltitude(lat, lon, at + 60_000) + 0.833
        assertTrue("$sunLine: ${before}/${after}", if (up) before >= -0.05 && after <= 0.05 else before <= 0.05 && after >= -0.05)

        // The lit share of the Moon, by Meeus's low-precision phase angle.
        val pct = Regex("(\\d+) %").find(moonLine)!!.groupValues[1].toInt()
        // Within two percentage points of the computed lit share.
        assertEquals(moonLine, moonLit(now) * 100, pct.toDouble(), 2.0)
    }

    @Test
    fun aHalfLitMoonIsShadedOnlyInsideItsDisc() {
        // Sun 30° below the horizon, Moon at 45° due east and half lit; the remaining fields are
        // true and nulls.
        val sky = SunMoon.Sky(SunMoon.AltAz(-30.0, 0.0), SunMoon.AltAz(45.0, 90.0), 0.5, true, null, null, null, null, null)
        // Draws the astrolabe alone, with an empty snapshot and no navigation.
        rule.setContent { Astrolabe(GnssSnapshot(), sky, null, false) }
        rule.saveScreen("nebosvod-half-moon")
        val bmp = java.io.File("target/screens/nebosvod-half-moon.png").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // Every pixel of the shade colour, as (x, y).
        val dark = (0 until bmp.height).flatMap { y -> (0 until bmp.width).filter { bmp.getPixel(it, y) == 0xFF1B1B22.toInt() }.map { it to y } }
        // The shade is the lens where the shifted dark disc overlaps the moon: narrower than tall, not a whole disc.
        val w = dark.maxOf { it.first } - dark.minOf { it.first }
        val h = dark.maxOf { it.second } - dark.minOf { it.second }
        // A shade over the whole disc would be about as wide as tall; the lens has to stay under
        // 0.8 of its height.
        assertTrue("$w × $h", w < 0.8 * h)
    }

    @Test
    fun noFixShowsTheScreensOwnNotices() {
        grant()
        open()
        // Permission is given but nothing has arrived yet.
        text("НЕТ СПУТНИКОВ · спутников не слышно").assertIsDisplayed()
        text("выйдите из помещения и подождите минуту").assertIsDisplayed()
        feed(*goodSky)
        // Satellites but no fix: the verdict waits for coordinates.
        text("ПОДОЖДИТЕ · координат пока нет · 10 из 10 спутников").assertIsDisplayed()
        text("ждём первое определение координат").assertIsDisplayed()
        rule.saveScreen("nebosvod-no-fix")
        // No Sun line without a fix.
        assertEquals(0, rule.onAllNodes(hasText("☉", substring = true)).fetchSemanticsNodes().size)
    }

    @Test
    @Config(shadows = [ProvidersOnlyLocationManager::class])
    fun deviceWithoutGpsShowsNoSatellitesInsteadOfCrashing() {
        grant()
        // With the GPS provider removed, the shadow makes a request for its updates throw.
        shadowOf(lm).removeProvider(LocationManager.GPS_PROVIDER)
        open()
        // The screen still comes up, showing no satellites.
        text("НЕТ СПУТНИКОВ · спутников не слышно").assertIsDisplayed()
    }

    @Test
    fun noPermissionShowsItsNoticeAsksAndStartsOnceGranted() {
        // Starts at «Приборы» and navigates on, so back has a destination.
        val nav = rule.showApp("tools", tools, nebosvod)
        rule.runOnUiThread { nav.navigate("nebosvod") }
        // Without permission the screen shows its notice instead of listening.
        text("Нужен доступ к местоположению — только для определения координат.").assertIsDisplayed()
        rule.saveScreen("nebosvod-no-permission")
        text("Дать доступ").performClick()
        // The last permission request the activity made.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        grant()
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        rule.waitForIdle()
        // Once granted, the screen starts and shows no satellites yet.
        text("НЕТ СПУТНИКОВ").assertIsDisplayed()
        // Back returns to «Приборы».
        rule.onNodeWithContentDescription("назад").performClick()
        text("Приборы").assertIsDisplayed()
    }

    @Test
    fun liveSkyTurnsTheDiscAgainstTheHeadingAndNightKeepsNorthUp() {
        grant()
        // This test alone adds a rotation sensor.
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sm).addSensor(rotation)
        open()
        feed(*goodSky)
        fix(55.7558, 37.6173, 3f)
        // The phone faces east: a turn of −90° about the vertical.
        shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(rotation).setValues(floatArrayOf(0f, 0f, -0.70710677f, 0.70710677f))
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(),
        )
        // Lets the screen redraw with the new heading.
        rule.waitForIdle()
        rule.saveScreen("nebosvod-live-east")
        val gps = centroidInPlot("nebosvod-live-east", Constellation.GPS.color)!!
        val gal = centroidInPlot("nebosvod-live-east", Constellation.GALILEO.color)!!
        // Facing east, the east half is drawn at the top, so GPS has the smaller y.
        assertTrue("east-half GPS at $gps ahead of Galileo at $gal", gps.second < gal.second - 100)

        // «Сейчас» toggles to the night view, labelled «Ночь».
        text("Сейчас").performClick()
        text("Ночь").assertIsDisplayed()
        rule.saveScreen("nebosvod-night")
        // Under the night veil (the skin's backdrop at 45 %) the disc is north-up again.
        val veiled = { c: Long -> (0..2).fold(0xFF000000) { acc, k -> acc or ((((c shr (8 * k)) and 0xFF) * 0.55 + ((0x140B04L shr (8 * k)) and 0xFF) * 0.45).toLong() shl (8 * k)) } }
        val gpsNight = centroidInPlot("nebosvod-night", veiled(Constellation.GPS.color), tol = 3)!!
        val galNight = centroidInPlot("nebosvod-night", veiled(Constellation.GALILEO.color), tol = 3)!!
        // Under the veil the disc is north-up again, so east is to the right.
        assertTrue("GPS at $gpsNight east of Galileo at $galNight", gpsNight.first > galNight.first + 100)
    }

    /** The next moment, from [from] on, that the default time zone's clock shows [hhmm]. */
    private fun nextClock(hhmm: String, from: Long): Long {
        // Parsed with Locale.ROOT, so digits and hours do not depend on the device locale.
        val d = SimpleDateFormat("HH:mm", Locale.ROOT).parse(hhmm)!!
        // The day of from, at the parsed hour and minute in the default time zone.
        val c = Calendar.getInstance().apply {
            timeInMillis = from
            val t = Calendar.getInstance().apply { time = d }
            set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY)); set(Calendar.MINUTE, t.get(Calendar.MINUTE))
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // A time more than a minute before from moves to the next day; the minute allows for an
        // event minute already under way. From 21:30:30, "21:30" stays at 21:30:00.
        if (c.timeInMillis + 60_000 < from) c.add(Calendar.DAY_OF_MONTH, 1)
        return c.timeInMillis
    }

    /** The Sun's altitude (degrees) by the Astronomical Almanac's low-precision formulas. */
    private fun sunAltitude(lat: Double, lon: Double, ms: Long): Double {
        // Days since J2000.0: epoch ms over ms a day, plus the Julian date of the Unix epoch,
        // minus J2000's.
        val n = ms / 86_400_000.0 + 2440587.5 - 2451545.0
        // Mean longitude and mean anomaly of the Sun, reduced modulo 360.
        val l = Math.toRadians((280.460 + 0.9856474 * n) % 360)
        val g = Math.toRadians((357.528 + 0.9856003 * n) % 360)
        // Ecliptic longitude: mean longitude plus the equation of centre.
        val lam = l + Math.toRadians(1.915 * sin(g) + 0.020 * sin(2 * g))
        val eps = Math.toRadians(23.439 - 0.0000004 * n)
        // Right ascension and declination from the ecliptic longitude and obliquity.
        val ra = atan2(cos(eps) * sin(lam), cos(lam))
        val dec = asin(sin(eps) * sin(lam))
        // Greenwich mean sidereal time; adding the longitude and subtracting the right ascension
        // gives the local hour angle.
        val gmst = Math.toRadians((280.46061837 + 360.98564736629 * n) % 360)
        val h = gmst + Math.toRadians(lon) - ra
        val p = Math.toRadians(lat)
        // sin(alt) = sin φ sin δ + cos φ cos δ cos H.
        return Math.toDegrees(asin(sin(p) * sin(dec) + cos(p) * cos(dec) * cos(h)))
    }

    /** The Moon's lit share, (1 + cos i)/2 with Meeus's phase angle i (chapter 48, low precision). */
    private fun moonLit(ms: Long): Double {
        // Julian centuries since J2000.0.
        val t = (ms / 86_400_000.0 + 2440587.5 - 2451545.0) / 36525
        // D is the Moon's mean elongation, m the Sun's mean anomaly and mp the Moon's.
        val d = Math.toRadians(297.8501921 + 445267.1114034 * t)
        val m = Math.toRadians(357.5291092 + 35999.0502909 * t)
        val mp = Math.toRadians(134.9633964 + 477198.8675055 * t)
        // The phase angle is 180° − D, with the main periodic corrections.
        val i = Math.toRadians(180 - Math.toDegrees(d) % 360 - 6.289 * sin(mp) + 2.100 * sin(m) - 1.274 * sin(2 * d - mp) -
            0.658 * sin(2 * d) - 0.214 * sin(2 * mp) - 0.110 * sin(d))
        // i = 0° gives 1, a full Moon; i = 180° gives 0, a new one.
        return (1 + cos(i)) / 2
    }
}

/** Robolectric's LocationManager answering as a device's does when asked for updates from a provider it lacks. */
@Implements(LocationManager::class)
class ProvidersOnlyLocationManager : ShadowLocationManager() {
    @Implementation
    override fun requestLocationUpdates(provider: String, minTime: Long, minDistance: Float, listener: LocationListener, looper: Looper?) {
        // require throws IllegalArgumentException, naming the provider, before any listener is
        // registered.
        require(hasProvider(provider)) { "provider \"$provider\" does not exist" }
        super.requestLocationUpdates(provider, minTime, minDistance, listener, looper)
    }
}

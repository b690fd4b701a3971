/*
 * Tests the sky overlay on the map viewer: where stars and bodies are drawn, tapping them, jumping
 * to a body's zenith, and the star catalogue with the server down or from cache. skyOn opens the
 * viewer, sets the zoom, turns on "Небо" and returns the map with its SubStellarOverlay. look
 * centres the map near an object's sub-stellar point and projects that point to screen pixels.
 * drawsAt and hit then check those pixels in a fresh render. SkyCatalog is a process-wide object
 * that every test shares, and newProcess resets it by reflection when a test needs a cold start.
 */
package ru.melvelix.app.sky

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.appRule
import ru.melvelix.app.data.Api
import ru.melvelix.app.runFrames
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp
import ru.melvelix.app.shows
import ru.melvelix.app.viewer.mapView
import ru.melvelix.app.viewer.share
import ru.melvelix.stubs.BaseTileHost
import ru.melvelix.app.viewer.viewerRoute

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class SkyMapTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * The screenshot is saved before the assertion, so a frame that never matched still leaves an
     * image to inspect.
     */
    private fun drawn(screen: String? = null, until: () -> Boolean) {
        val ok = rule.runFrames(20_000, until)
        screen?.let { rule.saveScreen(it) }
        assertTrue(ok)
    }

    /** The default map with the sky turned on, at [zoom]; the overlay once it is added. */
    private fun skyOn(zoom: Double): Pair<MapView, SubStellarOverlay> {
        rule.showApp("viewer/0", viewerRoute)
        val map = rule.mapView()
        // The zoom is set on the UI thread before the sky is turned on.
        rule.runOnIdle { map.controller.setZoom(zoom) }
        rule.onNodeWithText("Небо").performClick()
        rule.waitForIdle()
        // single() fails if turning on "Небо" added no overlay or more than one.
        return map to map.overlays.filterIsInstance<SubStellarOverlay>().single()
    }

    /** Centres the map on [o]'s sub-stellar point, [east] degrees west of it, and returns where [o] is drawn. */
    private fun look(map: MapView, sky: SubStellarOverlay, o: Any, east: Double = 0.0): Pair<Int, Int> {
        // The first zenith only positions the map; the pixel is taken from a second zenithOf call
        // made after tiles load, so it reflects that later call.
        val (lat, lon) = sky.zenithOf(o)
        // Subtracting [east] from the longitude puts the object east of the map's centre; with 0
        // it lands at the centre.
        rule.runOnIdle { map.controller.setCenter(GeoPoint(lat, lon - east)) }
        // Waits up to 20 s for share to exceed 0.85 for the stub's imagery colour before positions
        // are read.
        rule.runFrames(20_000) { map.share(BaseTileHost.IMAGERY) > 0.85 }
        val (lat2, lon2) = sky.zenithOf(o)
        // toPixels with a null Point returns a new Point, read on the UI thread once idle.
        return rule.runOnIdle { map.projection.toPixels(GeoPoint(lat2, lon2), null).let { it.x to it.y } }
    }

    private fun tap(map: MapView, x: Int, y: Int) {
        // Down and event times are 0. The ACTION_UP event goes straight to the overlay manager's
        // single-tap handler, skipping the view's gesture detection.
        val e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x.toFloat(), y.toFloat(), 0)
        rule.runOnIdle { map.overlayManager.onSingleTapConfirmed(e, map) }
        rule.waitForIdle()
    }

    /** The map as it is seen (Robolectric draws a view only when asked to; the overlay finds taps among what it drew). */
    private fun MapView.render(): Bitmap {
        shadowOf(Looper.getMainLooper()).idle()
        // Drawing into an ARGB bitmap of the view's size runs the overlays' draw pass, which is
        // what hit() later searches.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
    }

    /** Whether [color] is drawn within 2 px of (x, y). */
    private fun MapView.drawsAt(x: Int, y: Int, color: Int): Boolean {
        val bmp = render()
        // Checks a 5×5 window, offsets −2..2 on both axes, and ignores alpha. A pixel matches when
        // its summed red, green and blue differences are under 30. For example, (202, 215, 250)
        // against 0xFFCAD7FF (202, 215, 255) differs by 5 and matches.
        return (-2..2).any { dx -> (-2..2).any { dy -> val p = bmp.getPixel(x + dx, y + dy)
            abs(Color.red(p) - Color.red(color)) + abs(Color.green(p) - Color.green(color)) + abs(Color.blue(p) - Color.blue(color)) < 30 } }
    }

    /**
     * first() throws if no star has that number, failing the test there.
     */
    private fun star(hip: Int) = SkyCatalog.stars.first { it.hip == hip }
    /**
     * Bodies are placed for the Julian date of SkyCatalog.nowMs(), the catalogue's clock.
     */
    private fun body(key: String) = SkyBodies.all(SkyMath.julianDate(SkyCatalog.nowMs())).first { it.key == key }

    @Test fun theSkyShowsTheServersStarsAndTheBodiesWhereTheTimePutsThem() {
        val (map, sky) = skyOn(4.0)
        // Over 500 stars means the server list has replaced the 22 built-in stars that the offline
        // test counts.
        drawn { SkyCatalog.stars.size > 500 }

        val vega = star(91262)
        val (x, y) = look(map, sky, vega)
        // Vega must be drawn in 0xFFCAD7FF near its projected pixel.
        drawn("sky-lyra") { map.drawsAt(x, y, 0xFFCAD7FF.toInt()) }
        // Sheliak is in the server's list only (the built-in set has it as a figure's corner). Compared by number: a
        // cached list drawn first is replaced by the server's fresh one.
        val sheliak = star(92420)
        // Sheliak is projected in place without moving the map, since Vega's view already holds
        // it.
        val (sx, sy) = rule.runOnIdle { sky.zenithOf(sheliak).let { map.projection.toPixels(GeoPoint(it.first, it.second), null).let { p -> p.x to p.y } } }
        assertEquals(sheliak.hip, (sky.hit(sx.toFloat(), sy.toFloat()) as? SkyStar)?.hip)
        // Down to magnitude 3 it is left out.
        repeat(3) { rule.onNodeWithText("−").performClick() }
        assertTrue(rule.shows("до 3ᵐ"))
        // hit searches what was last drawn, so the map is rendered again before the second check.
        map.render()
        assertNotEquals(sheliak.hip, (sky.hit(sx.toFloat(), sy.toFloat()) as? SkyStar)?.hip)

        val sun = body("sun")
        val (ux, uy) = look(map, sky, sun)
        drawn("sky-sun") { map.drawsAt(ux, uy, sun.color) }
        // "Светила" switches the bodies off, so the sun's colour must be gone from its pixel.
        rule.onNodeWithText("Светила").performClick()
        rule.waitForIdle()
        assertFalse(map.drawsAt(ux, uy, sun.color))
    }

    @Test fun tappingAStarShowsItsNameAndMagnitude() {
        val (map, sky) = skyOn(4.0)
        drawn { SkyCatalog.stars.size > 500 }
        val (x, y) = look(map, sky, star(91262))
        tap(map, x, y)
        assertTrue(rule.shows("Вега") && rule.shows("α Lyrae") && rule.shows("Звёздная величина 0.03ᵐ"))
        rule.saveScreen("sky-star-card")
    }

    @Test fun goesToTheTappedBodysZenith() {
        val (map, sky) = skyOn(3.0)
        val moon = body("moon")
        // The moon is placed 15° off centre so that "В зенит" has a distance to move.
        val (x, y) = look(map, sky, moon, east = 15.0)
        tap(map, x, y)
        assertTrue(rule.shows("☾ Луна") && rule.shows("км"))
        rule.onNodeWithText("В зенит").performClick()
        rule.waitForIdle()
        // The map's centre is a whole pixel: 0.18° at zoom 3.
        val (lat, lon) = sky.zenithOf(moon)
        assertEquals(lat, map.mapCenter.latitude, 0.2)
        assertEquals(lon, map.mapCenter.longitude, 0.2)
        // The body's card must have closed after the jump.
        assertTrue(!rule.shows("☾ Луна"))
        // The moon's colour must now be drawn at the screen's centre.
        drawn("sky-moon-zenith") { map.drawsAt(map.width / 2, map.height / 2, moon.color) }
    }

    @Test fun withTheServerDownTheBuiltInStarsShow() {
        // Clears any server catalogue a previous test left in memory, so the fallback starts from
        // built-in data.
        newProcess()
        val up = Api.base
        // Port 1 on loopback makes the catalogue fetch fail.
        Api.base = "http://127.0.0.1:1"
        try {
            val (map, sky) = skyOn(4.0)
            drawn { rule.shows("Каталог с сервера не получен") }
            // Exactly the 22 built-in stars remain.
            assertEquals(22, SkyCatalog.stars.size)
            val (x, y) = look(map, sky, star(32349))
            tap(map, x, y)
            assertTrue(rule.shows("Сириус") && rule.shows("α Большого Пса") && rule.shows("Звёздная величина -1.46ᵐ"))
            rule.saveScreen("sky-offline-sirius")
        } finally {
            // Restored in finally, so later tests reach the server even when this test fails.
            Api.base = up
        }
    }

    @Test fun aFetchedCatalogueIsKeptForTheNextStartOffline() {
        newProcess()
        assertNull(runBlocking { SkyCatalog.refresh(app) })
        val fetched = SkyCatalog.stars.size
        assertTrue(File(app.filesDir, "sky/catalog.json").isFile && fetched > 500)
        // A second reset drops the fetched list from memory, so the count below can only come from
        // the cached file.
        newProcess()
        SkyCatalog.loadCached(app)
        assertEquals(fetched, SkyCatalog.stars.size)
    }

    /** SkyCatalog as a new process has it (Robolectric runs all tests in one): the built-in stars and figures, not synced. */
    private fun newProcess() {
        // The private builtIn and builtInLines methods and the five fields are reached by name;
        // renaming any of them in SkyCatalog makes this throw.
        val c = SkyCatalog::class.java
        fun call(name: String) = c.getDeclaredMethod(name).apply { isAccessible = true }.invoke(SkyCatalog)
        fun set(name: String, v: Any?) = c.getDeclaredField(name).apply { isAccessible = true }.set(SkyCatalog, v)
        set("stars", call("builtIn")); set("lines", call("builtInLines"))
        set("lastSyncMs", 0L); set("clockOffsetMs", 0L); set("assetLoaded", false)
    }
}

/*
 * Robolectric UI tests of the viewer's OSM layers. Switching a layer on should draw its objects,
 * judged by the share of the map painted in that layer's colour. With the network pointed at an
 * address that cannot answer and the pack installed, the same layers must redraw from the pack
 * alone. Tapping an object opens its description card, and "Маршрут" makes it the navigation
 * target. Pack and in-memory data are reset before each test; endpoints and navigation are
 * restored after.
 */
package ru.melvelix.app.osm

import android.app.Application
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.appRule
import ru.melvelix.app.nav.NavState
import ru.melvelix.app.runFrames
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp
import ru.melvelix.app.shows
import ru.melvelix.app.viewer.mapView
import ru.melvelix.app.viewer.share
import ru.melvelix.app.viewer.viewerRoute

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class OsmLayersTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Kept so that restore can put the endpoints back, because the first test replaces them with a
     * dead address.
     */
    private val overpass = Osm.endpoints

    /**
     * Closes the pack and drops cached objects so no test sees layers loaded by an earlier one.
     */
    @Before fun fresh() { OsmPack.close(); Osm.clearMemory() }
    @After fun restore() { Osm.endpoints = overpass; NavState.stop() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun drawn(screen: String, until: () -> Boolean) {
        // The screen is saved before the assertion, so a wait that times out still leaves a
        // screenshot to inspect.
        val ok = rule.runFrames(20_000, until)
        rule.saveScreen(screen)
        assertTrue(ok)
    }
    private fun viewer(lat: Double, lon: Double, zoom: Double): MapView {
        rule.showApp("viewer/0", viewerRoute)
        return rule.mapView().also { rule.runOnIdle { it.controller.setZoom(zoom); it.controller.setCenter(GeoPoint(lat, lon)) } }
    }
    /**
     * Sorted so the expected list does not depend on overlay order or on whether points or areas
     * come first.
     */
    private fun MapView.names() = overlays.filterIsInstance<OsmOverlay>().flatMap { o -> o.data.points.map { it.name } + o.data.areas.map { it.name } }.sorted()

    @Test fun layerObjectsOnlineThenFromThePackOffline() {
        val map = viewer(55.75, 37.62, 13.0)
        click("Археология")
        click("Охранные зоны")
        val amber = OsmLayer.ARCHEO.color
        val red = OsmLayer.PROTECTED.color
        drawn("osm-layers-online") { map.share(amber) > 0.001 && map.share(red) > 0.001 }

        // The network goes; the pack, installed meanwhile, answers alone.
        OsmPack.download(app) { _, _ -> }
        // Port 1 on loopback has no server, so every online query fails and only the pack can
        // supply objects.
        Osm.endpoints = listOf("http://127.0.0.1:1/api/interpreter")
        // Without this, objects cached during the online pass could redraw the layers and hide a
        // broken pack.
        Osm.clearCache(app)
        click("Археология"); click("Охранные зоны")
        // The first pair of clicks turns both layers off; the wait for zero amber pixels proves
        // the old drawing is gone before they are turned on again.
        assertTrue(rule.runFrames(10_000) { map.share(amber) == 0.0 })
        click("Археология"); click("Охранные зоны")
        drawn("osm-layers-pack") { map.share(amber) > 0.001 && map.share(red) > 0.001 }
        assertFalse(rule.shows("не загружен"))
        // The nameless barrow has a NULL name in the pack; the far one lies outside the view.
        assertEquals(listOf("", "Городище на Сетуни", "Заказник «Берёзовая роща»", "Охранная зона усадьбы", "Селище Заречье"), map.names())
    }

    @Test fun tapAnObjectReadsItsDescription() {
        val fort = GeoPoint(55.756, 37.600)
        val map = viewer(fort.latitude, fort.longitude, 14.0)
        fun tap(p: GeoPoint) {
            val at = map.projection.toPixels(p, null)
            // The 5-pixel offset right and up keeps the tap near the object rather than exactly on
            // its centre.
            val e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x + 5f, at.y - 5f, 0)
            // Reversed so the topmost overlay gets the tap first; any stops at the first overlay
            // that handles it.
            rule.runOnIdle { map.overlays.reversed().any { it.onSingleTapConfirmed(e, map) } }
            rule.waitForIdle()
        }
        click("Археология")
        rule.runFrames(20_000) { map.share(OsmLayer.ARCHEO.color) > 0.001 }
        tap(fort)
        assertTrue(rule.shows("Городище на Сетуни") && rule.shows("Городище / укрепление") && rule.shows("ст. 243.2 УК РФ"))
        rule.saveScreen("osm-info-card")

        click("Маршрут")
        assertEquals("Городище на Сетуни", NavState.target?.label)
        assertTrue(NavState.target!!.warn!!.contains("243.2"))
        // The card is closed; the navigation panel names the target.
        assertFalse(rule.shows("Городище / укрепление"))

        // Inside a protected zone, away from any point, the zone answers.
        click("Охранные зоны")
        rule.runFrames(20_000) { map.share(OsmLayer.PROTECTED.color) > 0.001 }
        // This point lies south of the fort, inside the reserve but away from every point object,
        // so only the zone can claim the tap.
        tap(GeoPoint(55.743, 37.600))
        assertTrue(rule.shows("Заказник «Берёзовая роща»") && rule.shows("Природный заказник") && rule.shows("металлоискателя"))
        rule.saveScreen("osm-info-zone")
    }
}

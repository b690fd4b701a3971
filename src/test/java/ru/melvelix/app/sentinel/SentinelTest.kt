package ru.melvelix.app.sentinel

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.appRule
import ru.melvelix.app.data.UserMaps
import ru.melvelix.app.runFrames
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp
import ru.melvelix.app.shows
import ru.melvelix.app.viewer.mapView
import ru.melvelix.app.viewer.share
import ru.melvelix.app.viewer.userMapRoute
import ru.melvelix.app.viewer.viewerRoute
import ru.melvelix.stubs.BaseTileHost
import ru.melvelix.stubs.SentinelStandIn

/** The viewer's Sentinel-2 jobs over the archive stand-in's scenes (a checkerboard of two crops, a bare field, a ring ditch, clouds). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class SentinelTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var nav: NavHostController

    // NDVI ramp colours of the bare field (0.158) and of the crops (0.826, 0.622); the bare field's true colour.
    private val bareNdvi = 0xFFCC8826.toInt()
    private val cropNdvi = intArrayOf(0xFF318F2F.toInt(), 0xFF89CA54.toInt())
    private val bareRgb = 0xFFCCA680.toInt()

    /** [c] drawn at the layer's opacity (200 of 255) over the base imagery. */
    private fun over(c: Int) = (0..2).fold(0xFF shl 24) { acc, i ->
        acc or (((c shr i * 8 and 255) * 200 + (BaseTileHost.IMAGERY shr i * 8 and 255) * 55 + 127) / 255 shl i * 8)
    }
    /** Clicks [text], scrolled into sight when it lies in one of the panel's rows. */
    private fun click(text: String) = rule.onNodeWithText(text, substring = true).apply { runCatching { performScrollTo() } }.performClick()
    private fun drawn(screen: String, until: () -> Boolean) {
        val ok = rule.runFrames(90_000, until)
        rule.saveScreen(screen)
        assertTrue(ok)
    }

    /** The viewer at zoom 13 over the scenes (the ring ditch and the bare field above the panel), its Sentinel panel open. */
    private fun openPanel(): MapView {
        nav = rule.showApp("viewer/0", viewerRoute, userMapRoute)
        val map = rule.mapView()
        rule.runOnIdle { map.controller.setZoom(13.0); map.controller.setCenter(GeoPoint(SentinelStandIn.LAT - 0.012, SentinelStandIn.LON)) }
        click("Sentinel-2")
        return map
    }

    /** Summer 2024's dates, searched for the view, and the first of them shown. */
    private fun showSummer2024(map: MapView) {
        while (!rule.shows("лето 2024")) rule.onNodeWithText("‹").performClick()
        click("Найти даты: лето 2024")
        assertTrue(rule.runFrames(90_000) { rule.shows("20.08 ·") })
        click("20.08 ·")
        drawn("sentinel-ndvi") { map.share(over(bareNdvi)) > 0.02 && cropNdvi.sumOf { map.share(over(it)) } > 0.3 }
    }

    @Test fun seasonDatesAreFoundAndRated() {
        openPanel()
        while (!rule.shows("лето 2024")) rule.onNodeWithText("‹").performClick()
        click("Найти даты: лето 2024")
        assertTrue(rule.runFrames(90_000) { rule.shows("20.08 ·") })
        rule.saveScreen("sentinel-dates")
        // Rated by the cloud over the view (the scenes' own covers are 3.1, 24.6 and 58 %); 14.06 (83 %) is over the search's limit.
        assertTrue(rule.shows("20.08 · облака 0% · охват 100%"))
        assertTrue(rule.shows("28.07 · облака 18% · охват 100%"))
        assertTrue(rule.shows("05.07 · облака 99% · охват 100%"))
        assertFalse(rule.shows("14.06"))
    }

    @Test fun ndviAndTrueColourOfADate() {
        val map = openPanel()
        showSummer2024(map)
        click("Цвета")
        drawn("sentinel-true-colour") { map.share(over(bareRgb)) > 0.02 && map.share(over(bareNdvi)) < 0.001 }
        click("Sentinel-2")
        assertTrue(rule.shows("Contains modified Copernicus Sentinel data 2024"))
        rule.saveScreen("sentinel-attribution")
    }

    @Test fun localAnomalyMode() {
        val map = openPanel()
        showSummer2024(map)
        click("Местный контраст")
        // Even fields are the neutral middle of the scale, the bare field's edge grey (under the vegetation floor).
        drawn("sentinel-local") { map.share(over(0xFFF7F7F7.toInt())) > 0.1 && map.share(over(0xFF8A8A8A.toInt())) > 0.01 }
    }

    @Test fun savedViewOpensAsAnOwnMap() {
        val map = openPanel()
        showSummer2024(map)
        click("Сохранить")
        drawn("sentinel-saved") { rule.shows("Сохранено в «Мои карты»") }
        val saved = UserMaps.list(app).single()
        assertEquals("Sentinel · NDVI, шкала · 20.08.2024", saved.name)
        assertEquals("Sentinel-2 · Copernicus 2024", saved.source)
        rule.runOnIdle { nav.navigate("usermap/${saved.id}") }
        assertTrue(rule.runFrames(20_000) { rule.shows(saved.name) })
        val own = rule.mapView()
        drawn("sentinel-own-map") { own.share(bareNdvi) > 0.01 && cropNdvi.sumOf { own.share(it) } > 0.2 }
    }

    @Test fun noSceneInTheSeasonSaysSo() {
        openPanel()
        val season = Season.default().title
        click("Найти даты: $season")
        drawn("sentinel-no-scene") { rule.shows("Снимков над этим местом нет: $season") }
    }
}

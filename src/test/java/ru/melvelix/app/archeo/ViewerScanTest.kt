package ru.melvelix.app.archeo

import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlin.math.cos
import kotlin.math.hypot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.appRule
import ru.melvelix.app.archeoscan.ArcheoScan
import ru.melvelix.app.archeoscan.LastScan
import ru.melvelix.app.archeoscan.ScanOverlay
import ru.melvelix.app.presentation.BaseTiles
import ru.melvelix.app.runFrames
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp
import ru.melvelix.app.shows
import ru.melvelix.app.viewer.mapView
import ru.melvelix.app.viewer.share
import ru.melvelix.app.viewer.viewerRoute
import ru.melvelix.stubs.Landscape

/** ArcheoScan run from the map viewer over the imagery and elevation stand-ins' landscape. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class ViewerScanTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val imagery = BaseTiles.imagery

    // The base layer shows the scan's own imagery, so that the PNG has the features under the heat map.
    @Before fun sameImagery() { BaseTiles.imagery = ArcheoScan.imageryHost + "/ArcGIS/rest/services/World_Imagery/MapServer/tile/" }

    @After fun back() {
        BaseTiles.imagery = imagery
        LastScan.result = null
    }

    /** Opens the default map over the landscape at [zoom] and presses «Архео-Скан». */
    private fun scanAt(zoom: Double) {
        rule.showApp("viewer/0", viewerRoute)
        val map = rule.mapView()
        rule.runOnUiThread { map.controller.setZoom(zoom); map.controller.setCenter(GeoPoint(Landscape.LAT0, Landscape.LON0)) }
        rule.onNodeWithText("Архео-Скан").performClick()
    }

    @Test
    fun theHeatMapAndTheAnomaliesLieOnTheBuriedFeatures() {
        scanAt(16.0)
        assertTrue(rule.runFrames(60_000) { rule.shows("Архео-Скан: аномалий") })
        val r = LastScan.result!!
        assertTrue(rule.mapView().overlays.any { it is ScanOverlay })
        assertEquals(ArcheoScan.LEVELS.indices.toList(), r.isolines.map { it.colorIndex })
        // Each anomaly on a feature, and each feature with one.
        val near = r.anomalies.map { a -> Landscape.features.single { metres(a.lat, a.lon, it) < 60 } }
        assertEquals(Landscape.features.toSet(), near.toSet())
        // The heat is strong on each feature's mark (the mound, the ditch, a wall) and clear over the open field.
        assertTrue(listOf(heatAt(r, Landscape.barrow, 0, 0), heatAt(r, Landscape.ring, 50, 0), heatAt(r, Landscape.footings, 0, 20))
            .all { Color.alpha(it) > 150 })
        assertEquals(0, Color.alpha(heatAt(r, Landscape.footings, 0, -150)))
        // The picture once the imagery has come in place of osmdroid's grey loading grid.
        rule.mapView().let { map -> rule.runFrames(20_000) { map.share(0xFFD8D0D0.toInt()) < 0.05 } }
        rule.saveScreen("archeo-viewer-scan")
    }

    @Test
    fun tooFarOutTheScanSaysSo() {
        scanAt(12.0)
        assertTrue(rule.runFrames(20_000) { rule.shows("Область слишком велика — до ~3 км") })
        assertNull(LastScan.result)
        rule.saveScreen("archeo-viewer-too-large")
    }

    private fun metres(lat: Double, lon: Double, f: Landscape.Feature) =
        hypot((lat - f.lat) * 111_320, (lon - f.lon) * 111_320 * cos(Math.toRadians(lat)))

    /** The heat map's pixel [east] and [north] metres from [f]. */
    private fun heatAt(r: ArcheoScan.Result, f: Landscape.Feature, east: Int, north: Int): Int {
        val lat = f.lat + north / 111_320.0; val lon = f.lon + east / (111_320 * cos(Math.toRadians(lat)))
        return r.heat.getPixel(((lon - r.bounds.lonWest) / (r.bounds.lonEast - r.bounds.lonWest) * r.gw).toInt(),
            ((r.bounds.latNorth - lat) / (r.bounds.latNorth - r.bounds.latSouth) * r.gh).toInt())
    }
}

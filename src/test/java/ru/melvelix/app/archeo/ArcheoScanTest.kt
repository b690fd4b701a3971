package ru.melvelix.app.archeo

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import kotlin.math.cos
import kotlin.math.hypot
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.BoundingBox
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.archeoscan.ArcheoScan
import ru.melvelix.app.archeoscan.ScanSettings
import ru.melvelix.stubs.Landscape

/** The scan as the viewer runs it on its visible area, against the imagery and elevation stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArcheoScanTest {
    @Test
    fun theHeatMapAndTheAnomaliesLieOnTheBuriedFeatures() {
        val steps = mutableListOf<String>()
        val r = runBlocking { ArcheoScan.scan(area(0.0022, 0.0048), ScanSettings.DEFAULT) { steps += it } }
        File("target/screens").mkdirs()
        File("target/screens/archeo-heat.png").outputStream().use { r.heat.compress(Bitmap.CompressFormat.PNG, 100, it) }

        assertEquals(17, r.zoom)
        assertTrue(r.lrmOk && steps.first().startsWith("Загрузка снимка z17"))
        assertEquals(ArcheoScan.LEVELS.indices.toList(), r.isolines.map { it.colorIndex })
        // Each anomaly on a feature, and each feature with one.
        val near = r.anomalies.map { a -> Landscape.features.single { metres(a.lat, a.lon, it) < 60 } }
        assertEquals(Landscape.features.toSet(), near.toSet())
        // The heat is strong on each feature's mark (the mound, the ditch, a wall) and clear over the open field.
        assertTrue(listOf(heatAt(r, Landscape.barrow, 0, 0), heatAt(r, Landscape.ring, 50, 0), heatAt(r, Landscape.footings, 0, 20))
            .all { Color.alpha(it) > 150 })
        assertEquals(0, Color.alpha(heatAt(r, Landscape.footings, 0, -150)))
    }

    @Test
    fun anAreaTooLargeGivesTheScansOwnMessage() {
        val e = runCatching { runBlocking { ArcheoScan.scan(area(0.1, 0.2)) } }.exceptionOrNull()
        assertTrue(e is ArcheoScan.ScanException)
        assertEquals("Область слишком велика — до ~3 км", e!!.message)
    }

    private fun area(dLat: Double, dLon: Double) =
        BoundingBox(Landscape.LAT0 + dLat, Landscape.LON0 + dLon, Landscape.LAT0 - dLat, Landscape.LON0 - dLon)

    private fun metres(lat: Double, lon: Double, f: Landscape.Feature) =
        hypot((lat - f.lat) * 111_320, (lon - f.lon) * 111_320 * cos(Math.toRadians(lat)))

    /** The heat map's pixel [east] and [north] metres from [f]. */
    private fun heatAt(r: ArcheoScan.Result, f: Landscape.Feature, east: Int, north: Int): Int {
        val lat = f.lat + north / 111_320.0; val lon = f.lon + east / (111_320 * cos(Math.toRadians(lat)))
        return r.heat.getPixel(((lon - r.bounds.lonWest) / (r.bounds.lonEast - r.bounds.lonWest) * r.gw).toInt(),
            ((r.bounds.latNorth - lat) / (r.bounds.latNorth - r.bounds.latSouth) * r.gh).toInt())
    }
}

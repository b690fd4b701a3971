/*
 * Checks the screen that exports the scan result kept in LastScan. With a result, the screen
 * writes it as KML and KMZ through the system document picker; without one, it shows a notice and
 * no export buttons. The export test computes a scan over a small box around the landscape's
 * centre and puts it into LastScan before opening the screen. The @After hook clears that shared
 * static afterwards. The save helper answers the picker with a content URI whose writes
 * Robolectric sends into a cache file, which the test then reads and parses.
 */
package ru.melvelix.app.archeo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.BoundingBox
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.Route
import ru.melvelix.app.appRule
import ru.melvelix.app.archeoscan.ArcheoScan
import ru.melvelix.app.archeoscan.LastScan
import ru.melvelix.app.navigation.ScanExportDestination
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp
import ru.melvelix.app.shows
import ru.melvelix.stubs.Landscape

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ScanExportTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * LastScan.result is static, so it is cleared after each test to stop one test's scan from
     * reaching the next.
     */
    @After fun forget() { LastScan.result = null }

    /**
     * The screen is the only route, so it is also the start destination.
     */
    private fun open() = rule.showApp("scanexport", Route("scanexport") { n, e -> ScanExportDestination(n)(e) })

    /** Presses [button] and answers the document picker it opens with a new document over [file]. */
    private fun save(button: String, file: File): Intent {
        // Only the URI's registration below matters: the shadow resolver sends any output stream
        // opened on it into [file].
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A${file.name}")
        shadowOf(ctx.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        rule.onNodeWithText(button).performClick()
        // The button must have started an activity for result, and that request is read back here.
        val asked = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // receiveResult delivers RESULT_OK with the URI, as if the user had picked a place in the
        // picker.
        shadowOf(rule.activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        // Waiting for idle lets the screen finish writing the file before the caller reads it.
        rule.waitForIdle()
        return asked
    }

    @Test
    fun exportsTheLastScanAsKmlAndKmz() {
        // The box reaches 0.0022° of latitude and 0.0048° of longitude each way from the
        // landscape's centre, so it is about 0.0044 × 111 320 ≈ 490 m tall.
        val area = BoundingBox(Landscape.LAT0 + 0.0022, Landscape.LON0 + 0.0048, Landscape.LAT0 - 0.0022, Landscape.LON0 - 0.0048)
        // ArcheoScan.scan suspends, so it is run to completion here before the screen opens.
        val scan = runBlocking { ArcheoScan.scan(area) }
        LastScan.result = scan
        open()

        val kml = File(ctx.cacheDir, "scan.kml")
        val asked = save("Экспорт KML", kml)
        // The picker must be asked to create a document with a suggested name ending in .kml.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "archeoskan.kml", asked.action to asked.getStringExtra(Intent.EXTRA_TITLE))
        assertTrue(rule.shows("Сохранено"))
        val text = kml.readText()
        // Each isoline segment is expected to become one LineString, so the count is summed over
        // the segments of all isolines.
        assertEquals(scan.isolines.sumOf { it.segs.size }, Regex("<LineString>").findAll(text).count())
        // Anomaly names are numbered from 1 up to the number of anomalies.
        assertTrue((1..scan.anomalies.size).all { text.contains("<name>Аномалия $it · APS") })

        val kmz = File(ctx.cacheDir, "scan.kmz")
        assertEquals("archeoskan.kmz", save("Экспорт KMZ", kmz).getStringExtra(Intent.EXTRA_TITLE))
        ZipFile(kmz).use { zip ->
            val doc = zip.getInputStream(zip.getEntry("doc.kml")).reader().readText()
            // The KMZ is a zip whose doc.kml refers to heat.png as an overlay, and the overlay's
            // north edge is the scan's own bounds.
            assertTrue(doc.contains("<href>heat.png</href>") && doc.contains("<north>${scan.bounds.latNorth}</north>"))
            assertEquals(scan.anomalies.size, Regex("<Placemark>").findAll(doc).count())
            val heat = zip.getInputStream(zip.getEntry("heat.png")).use { BitmapFactory.decodeStream(it) }
            // The heat image must have one pixel per grid cell, gw by gh.
            assertEquals(scan.gw to scan.gh, heat.width to heat.height)
        }
        rule.saveScreen("archeo-export")
    }

    @Test
    fun withNoScanTheScreenSaysSo() {
        open()
        // With LastScan empty, the screen shows the notice in place of the export buttons.
        assertTrue(rule.shows("Нет сохранённого скана"))
        assertFalse(rule.shows("Экспорт KML"))
        rule.saveScreen("archeo-export-none")
    }
}

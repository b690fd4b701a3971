/*
 * Drives the markers list and the photo gallery through their destinations on a Robolectric
 * device, against markers written to the Markers store beforehand. Each test seeds the store with
 * put, opens one route with open, then acts on the screen by its visible texts and checks both
 * what is shown and what Markers.all reads back. Export and import go through the document picker:
 * pick clicks a button, takes the intent the activity started for a result, and answers it with a
 * content URI that doc makes over a file in filesDir. Tab switches the destinations ask for
 * collect in tabs, in call order.
 */
package ru.melvelix.app.markers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.melvelix.app.Route
import ru.melvelix.app.appRule
import ru.melvelix.app.data.MarkerIO
import ru.melvelix.app.data.Markers
import ru.melvelix.app.navigation.GalleryDestination
import ru.melvelix.app.navigation.MarkersDestination
import ru.melvelix.app.navigation.Tab
import ru.melvelix.app.saveScreen
import ru.melvelix.app.shows
import ru.melvelix.app.runFrames
import ru.melvelix.app.showApp
import ru.melvelix.app.viewer.mapView
import ru.melvelix.app.viewer.share
import ru.melvelix.stubs.BaseTileHost

/** My markers and the photo gallery, driven through their Destinations as AppNav registers them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MarkersTest {
    /**
     * Compose rule over a ComponentActivity; the showApp, shows, saveScreen and runFrames helpers
     * are all called on it.
     */
    @get:Rule val rule = appRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Each route a destination passes to its tab callback is appended here, so a test can check
     * exactly which tab switches a click asked for.
     */
    private val tabs = mutableListOf<String>()

    /**
     * Hosts both destinations so either can be the start route; both record their tab requests
     * into tabs.
     */
    private fun open(start: String) {
        rule.showApp(start,
            Route("markers") { n, e -> MarkersDestination({ tabs += it }, n)(e) },
            Route("gallery") { n, e -> GalleryDestination({ tabs += it }, n)(e) })
    }

    /** Markers put as the map viewer puts them (one a millisecond apart, as ids are the time). */
    private fun put(vararg notes: String, photo: (Int) -> String? = { null }) = notes.forEachIndexed { i, n ->
        Markers.add(ctx, 55.75 + i / 100.0, 37.61 + i / 100.0, n, photo(i)); Thread.sleep(2)
    }

    /**
     * Moves the main looper's clock on by ms and runs the delayed work that falls due in that
     * span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun listsMarkersAndDeletesOne() {
        // The first marker lands at 55.75, 37.61 and the second 0.01 further on each axis, because
        // put offsets by index / 100.
        put("Монета у дуба", "Пуговица")
        open("markers")
        rule.onNodeWithText("Монета у дуба").assertExists()
        // The first row's coordinates are shown with five decimals.
        assertTrue(rule.shows("55.75000, 37.61000"))
        rule.saveScreen("markers-list")
        // onFirst takes the first matching node; the checks below show it was the «Монета у дуба»
        // row.
        rule.onAllNodesWithText("Удалить").onFirst().performClick()
        rule.onNodeWithText("Монета у дуба").assertDoesNotExist()
        // The delete reaches the store, not only the list on screen.
        assertEquals(listOf("Пуговица"), Markers.all(ctx).map { it.note })
    }

    @Test
    fun movesAMarkerOnTheSmallMap() {
        put("Крестик")
        open("markers")
        // «Открыть» brings up the marker's small map, found below by mapView.
        rule.onNodeWithText("Открыть").performClick()
        val map = rule.mapView()
        val to = GeoPoint(55.751, 37.612)
        // Screen pixel of the target point under the map's current projection, so the tap lands on
        // exactly that point.
        val px = map.projection.toPixels(to, null)
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same spot within 50 ms make a tap; the assertions below show it
        // moves the marker to the tapped point.
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, a, px.x.toFloat(), px.y.toFloat(), 0))
        // Runs the map's delayed tap handling before the store is read.
        idle(500)
        rule.waitForIdle()
        val m = Markers.all(ctx).single()
        assertEquals("Крестик", m.note)
        // The 1e-4 degree tolerance absorbs rounding of the point to a whole pixel and back.
        assertEquals(55.751, m.lat, 1e-4)
        assertEquals(37.612, m.lon, 1e-4)
        assertTrue(rule.shows("55.751"))
        // Waits up to 20000 ms of frames until the share reported for BaseTileHost.OSM exceeds
        // 0.5, so the screenshot shows loaded tiles.
        assertTrue(rule.runFrames(20_000) { map.share(BaseTileHost.OSM) > 0.5 })
        rule.saveScreen("markers-move")
    }

    @Test
    fun navigatorIntentsAndOnTheMap() {
        put("Яма")
        open("markers")
        rule.onNodeWithText("Открыть").performClick()
        // «Постоять» starts a geo: intent carrying the marker's coordinates both as the point and
        // as the query.
        rule.onNodeWithText("Постоять").performClick()
        assertEquals("geo:55.75,37.61?q=55.75,37.61", shadowOf(rule.activity).nextStartedActivity.dataString)
        rule.onNodeWithText("В навигатор").performClick()
        // «В навигатор» uses the google.navigation scheme with mode=w.
        assertEquals("google.navigation:q=55.75,37.61&mode=w", shadowOf(rule.activity).nextStartedActivity.dataString)
        rule.onNodeWithText("На карту").performClick()
        // «На карту» asks for the Home tab through the destination's callback, and for nothing
        // else.
        assertEquals(listOf(Tab.Home.route), tabs)
    }

    /** A document the system picker hands out: a content URI over filesDir/[name], named by the app's FileProvider. */
    private fun doc(name: String, text: String? = null): Uri {
        // The file is written only when text is given; for an export it is made by the app writing
        // through the output stream registered below.
        val f = File(ctx.filesDir, name).also { f -> text?.let { f.writeText(it) } }
        // The authority has to be the app's FileProvider, package name plus ".fileprovider", for
        // the URI to resolve to this file.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
        // The shadow resolver has no provider behind the URI, so reads and writes are routed
        // straight to the file.
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
        shadowOf(ctx.contentResolver).registerOutputStreamSupplier(uri) { f.outputStream() }
        return uri
    }

    private fun pick(button: String, name: String, text: String? = null): Intent {
        rule.onNodeWithText(button).performClick()
        // The intent the button launched for a result; it is returned so tests can check its
        // extras, such as the suggested title.
        val asked = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // Answers that request as the picker would: RESULT_OK, with the document's URI as data.
        shadowOf(rule.activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(doc(name, text)))
        rule.waitForIdle()
        return asked
    }

    @Test
    fun exportsGpxKmlKmzAndImportsThemBack() {
        // The second note holds angle brackets, and the count at the end checks that they survive
        // every round trip.
        put("Монета", "Бляха <медная>")
        open("markers")
        // Each format's button is labelled with its extension upper-cased, and the suggested title
        // is MarkerIO.fileName() plus that extension.
        for (ext in listOf("gpx", "kml", "kmz")) {
            val asked = pick(ext.uppercase(), "out.$ext")
            assertEquals(MarkerIO.fileName() + ".$ext", asked.getStringExtra(Intent.EXTRA_TITLE))
            assertTrue(rule.shows("Сохранено"))
        }
        // Each import adds both exported markers again: 4 after gpx (n = 0), 6 after kml, 8 after
        // kmz, which is 4 + 2 * n.
        for ((n, ext) in listOf("gpx", "kml", "kmz").withIndex()) {
            pick("Импорт", "out.$ext")
            assertTrue(rule.shows("Импортировано меток: 2"))
            assertEquals(4 + 2 * n, Markers.all(ctx).size)
        }
        // One original plus one copy from each of the three imports.
        assertEquals(4, Markers.all(ctx).count { it.note == "Бляха <медная>" })
        // A file in none of the formats imports nothing and raises no error: the count stays at 8.
        pick("Импорт", "notes.txt", "не трек")
        assertTrue(rule.shows("Импортировано меток: 0"))
        assertEquals(8, Markers.all(ctx).size)
        rule.saveScreen("markers-import")
    }

    @Test
    fun galleryShowsPhotosFullScreenAndRemovesOneKeepingItsMarker() {
        // Two solid-coloured 120 × 90 PNGs written into the markers' photo directory.
        val files = listOf(Color.rgb(200, 60, 40), Color.rgb(40, 120, 200)).mapIndexed { i, c ->
            File(Markers.photoDir(ctx), "p$i.png").apply {
                outputStream().use { Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        // The third marker gets getOrNull(2), which is null, so it has no photo.
        put("Денга", "Перстень", "Без фото") { files.getOrNull(it)?.absolutePath }
        open("gallery")
        // Sleeps real time between idles, so work that does not run on the main looper has time to
        // finish before the screen is checked.
        repeat(10) { Thread.sleep(100); rule.waitForIdle() }
        // Only markers with a photo are listed in the gallery.
        rule.onNodeWithText("Без фото").assertDoesNotExist()
        rule.saveScreen("gallery")
        // Every text contains the empty string, so this matches clickable nodes with no text at
        // all, such as a thumbnail; the first one opens the photo full screen.
        rule.onAllNodes(hasClickAction() and !hasText("", substring = true)).onFirst().performClick()
        repeat(5) { Thread.sleep(100); rule.waitForIdle() }
        // The full-screen photo is a dialog window, so it is captured from that dialog's decor
        // view.
        rule.saveScreen("gallery-full", ShadowDialog.getLatestDialog().window!!.decorView)
        ShadowDialog.getLatestDialog().dismiss()
        rule.waitForIdle()

        // The first «Удалить» belongs to the first photo and asks for confirmation.
        rule.onAllNodesWithText("Удалить").onFirst().performClick()
        rule.onNodeWithText("Метка останется, удалится только снимок.").assertExists()
        // The confirming button is the last «Удалить» node, after the gallery's own ones.
        rule.onAllNodesWithText("Удалить").onLast().performClick()
        rule.onNodeWithText("Денга").assertDoesNotExist()
        rule.onNodeWithText("Перстень").assertExists()
        // Only the first marker loses its photo path; all three markers remain.
        assertEquals(listOf(null, files[1].absolutePath, null), Markers.all(ctx).map { it.photo })
        // The photo file is deleted from disk as well.
        assertFalse(files[0].exists())
        rule.saveScreen("gallery-removed")
    }

    @Test
    fun gpxImportTakesSelfClosingWaypointsAndNamedOnes() {
        val gpx = """<gpx><wpt lat="55.1" lon="37.2"/><wpt lat="56" lon="38"><name>Клад &amp; Ко</name></wpt><wpt lat="x" lon="1"/></gpx>"""
        // The self-closing waypoint gets an empty note, the named one has its &amp; entity
        // decoded, and the one with lat "x" is skipped instead of failing the parse.
        assertEquals(listOf(Triple(55.1, 37.2, ""), Triple(56.0, 38.0, "Клад & Ко")), MarkerIO.parse(gpx.toByteArray(), "a.gpx"))
    }
}

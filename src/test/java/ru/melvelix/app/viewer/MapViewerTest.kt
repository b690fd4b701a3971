/*
 * Robolectric UI tests of the map viewer and of the home map. Each test writes a map into app
 * storage with the helpers of Viewer.kt, shows a route through showApp, waits for the osmdroid
 * MapView and judges the result by the share of drawn pixels near one colour. Downloaded maps get
 * a key stored in the session, and own maps are registered as MBTiles files. Base layers are told
 * apart by the stub tile host's colours. All tests share one application context, so the session
 * is logged out after each test.
 */
package ru.melvelix.app.viewer

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.R
import ru.melvelix.app.Route
import ru.melvelix.app.appRule
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.LastMap
import ru.melvelix.app.data.MapAligns
import ru.melvelix.app.data.Markers
import ru.melvelix.app.data.Session
import ru.melvelix.app.data.UserMaps
import ru.melvelix.app.presentation.HomeScreen
import ru.melvelix.app.runFrames
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp
import ru.melvelix.app.shows
import ru.melvelix.stubs.BaseTileHost

/**
 * Native graphics lets MapView.share() draw the view into a bitmap and count real pixels, on a
 * fixed 360×640 dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class MapViewerTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * share() counts a pixel when its three channels differ from the colour by less than 24 in
     * total, so these two map colours are kept apart from each other and from the base layers.
     */
    private val purple = 0xFF7A3FA0.toInt()
    private val orange = 0xFFE0902A.toInt()
    /**
     * An empty route named "maps", registered next to the viewer so that the navigation graph has
     * a destination with this name.
     */
    private val maps = Route("maps") { _, _ -> }

    @After fun signOut() = Session.get(app).logout()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Infix and binds tighter than !=, so this reads (flags and FLAG_SECURE) != 0.
     */
    private fun secure() = rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    /**
     * Runs frames for up to 20 s until the check passes, then saves the screenshot before
     * asserting, so a failed check still leaves an image.
     */
    private fun drawn(screen: String? = null, until: () -> Boolean) {
        val ok = rule.runFrames(20_000, until)
        screen?.let { rule.saveScreen(it) }
        assertTrue(ok)
    }

    /** A long press at the map's centre, as osmdroid's gesture detector hands it to the overlays. */
    private fun MapView.longPress() {
        val e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width / 2f, height / 2f, 0)
        // Overlays are tried from the top one down, and any() stops at the first that consumes the
        // press, so lower overlays never see it.
        rule.runOnIdle { overlays.reversed().any { it.onLongPress(e, this) } }
        rule.waitForIdle()
    }

    /**
     * A downloaded map is drawn over each of the three base layers, and the window is secure only
     * while the viewer is open.
     */
    @Test fun downloadedMapOverEachBaseLayer() {
        downloadedMap(app, 7, "Шуберт, лист 7", orange)
        rule.showApp("viewer/7", viewerRoute, maps)
        val map = rule.mapView()
        // The map covers one zoom-11 tile and the imagery fills the rest, so each must take more
        // than a fifth of the view.
        drawn { map.share(orange) > 0.2 && map.share(BaseTileHost.IMAGERY) > 0.2 }
        assertTrue(rule.shows("Шуберт, лист 7") && secure())
        rule.saveScreen("viewer-downloaded-sat")

        click("Карта OSM")
        // On the OSM layer the imagery colour falls below 1 % while the map stays drawn.
        drawn { map.share(BaseTileHost.OSM) > 0.2 && map.share(BaseTileHost.IMAGERY) < 0.01 && map.share(orange) > 0.2 }
        rule.saveScreen("viewer-downloaded-osm")
        click("Спутник+названия")
        // The labels layer keeps the imagery and adds white text, so a few white pixels (above
        // 0.05 %) are enough.
        drawn("viewer-downloaded-labels") { map.share(BaseTileHost.IMAGERY) > 0.2 && map.share(Color.WHITE) > 0.0005 && map.share(orange) > 0.2 }

        // Nine zooms past the map's deepest one, a piece of its tile is one pixel.
        rule.runOnIdle { map.controller.setZoom(20.0) }
        drawn("viewer-deep-zoom") { map.share(orange) > 0.9 }

        click("‹ Назад")
        rule.waitForIdle()
        // Leaving the viewer has to clear FLAG_SECURE again.
        assertFalse(secure())
    }

    @Test fun aWrongKeyLeavesTheMapBlank() {
        downloadedMap(app, 9, "Менде, лист 9", orange)
        // Overwrites the key that downloadedMap stored, so the file is read with a key it was not
        // written with.
        Session.get(app).putKey(9, ru.melvelix.stubs.KvmapWriter.newKey())
        rule.showApp("viewer/9", viewerRoute, maps)
        val map = rule.mapView()
        drawn { map.share(BaseTileHost.IMAGERY) > 0.9 }
        // Not a single orange pixel may show; only the base imagery is drawn.
        assertEquals(0.0, map.share(orange), 0.0)
    }

    @Test fun opensAnOwnMap() {
        val own = ownMap(app, "Межевой план", purple)
        rule.showApp("usermap/${own.id}", userMapRoute, maps)
        val map = rule.mapView()
        drawn { map.share(purple) > 0.2 && map.share(BaseTileHost.IMAGERY) > 0.2 }
        assertTrue(rule.shows("Межевой план"))
        // Own maps leave the window unsecured, unlike downloaded ones.
        assertFalse(secure())
        rule.saveScreen("viewer-own-map")
    }

    @Test fun alignmentIsKeptOnReopening() {
        downloadedMap(app, 8, "Межевание, лист 8", orange)
        val nav = rule.showApp("viewer/8", viewerRoute, maps)
        drawn { rule.mapView().share(orange) > 0.2 }
        click("Привязка")
        repeat(4) { click("→") }
        repeat(2) { click("+") }
        click("⟳")
        // The stored scale checked below is 1.0201, which is 1.01 squared, so each + multiplies by
        // 1.01 and the label rounds the result to 1.02×; one ⟳ adds 0.5°.
        assertTrue(rule.shows("м на В · 1.02× · +0.5°"))
        rule.saveScreen("viewer-aligning")
        click("Сохранить")

        click("‹ Назад")
        // Opening the same map again must load the saved alignment rather than start from zero.
        rule.runOnIdle { nav.navigate("viewer/8") }
        drawn { rule.mapView().share(orange) > 0.2 }
        click("Привязка")
        assertTrue(rule.shows("м на В · 1.02× · +0.5°"))
        assertEquals(1.0201f, MapAligns.load(app, MapAligns.key(8, false)).scale, 0.0001f)
        rule.saveScreen("viewer-aligned-reopened")
    }

    @Test fun longPressAddsAFindMarkerWithAPhoto() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        rule.showApp("viewer/0", viewerRoute, maps)
        val map = rule.mapView()
        drawn { map.share(BaseTileHost.IMAGERY) > 0.9 }
        // The long press lands at the view's centre, so the new marker must sit at this point.
        val centre = map.mapCenter
        map.longPress()
        rule.onNodeWithText("Заметка").performTextInput("Полушка 1735")
        click("Сфотографировать")
        // Robolectric records the camera intent instead of running a camera, so the test writes
        // the photo itself under the name given in EXTRA_OUTPUT and then returns RESULT_OK.
        val camera = shadowOf(rule.activity).nextStartedActivityForResult
        val out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        File(Markers.photoDir(app), out.lastPathSegment!!).writeBytes(byteArrayOf(-1, -40, -1, -39))
        shadowOf(rule.activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        rule.waitForIdle()
        rule.saveScreen("viewer-marker-dialog")
        click("Сохранить")

        val m = Markers.all(app).single()
        assertEquals("Полушка 1735", m.note)
        assertEquals(centre.latitude, m.lat, 0.001)
        assertEquals(centre.longitude, m.lon, 0.001)
        // The saved marker's photo has to be the four-byte file written above.
        assertTrue(File(m.photo!!).length() == 4L)
        // A pixel taken from the marker drawable is used to find the marker on the map.
        val red = BitmapFactory.decodeResource(app.resources, R.drawable.ic_find_marker).getPixel(16, 16)
        drawn { map.share(red) > 0.001 }
        rule.saveScreen("viewer-marker")
    }

    /**
     * Without a login, a long press on the home map must not open the marker dialog.
     */
    @Test fun signedOutHomeAddsNoMarkers() {
        rule.showApp("home", Route("home") { _, _ -> HomeScreen() })
        val map = rule.mapView()
        drawn { map.share(BaseTileHost.IMAGERY) > 0.9 }
        map.longPress()
        assertFalse(rule.shows("Метка находки"))
    }

    @Test fun homeOpensTheLastMapAndTheDefaultWhenItIsGone() {
        runBlocking {
            // A unique email on each run, since the stub server rejects a second registration of
            // the same address.
            val email = "h${System.nanoTime()}@test.example"
            Api.register(email, "secret1", "")
            Session.get(app).login(email, "secret1").getOrThrow()
        }
        val own = ownMap(app, "Межевой план", purple)
        val nav = rule.showApp("usermap/${own.id}", userMapRoute, Route("home") { _, _ -> HomeScreen() })
        drawn { rule.mapView().share(purple) > 0.2 }
        // Opening the own map records it as the last map; the pair holds the id and true.
        assertEquals(own.id to true, LastMap.get(app))
        rule.runOnIdle { nav.navigate("home") }
        drawn { rule.shows("Межевой план") && rule.mapView().share(purple) > 0.2 }
        assertFalse(rule.shows("Назад"))
        rule.saveScreen("home-last-map")

        UserMaps.remove(app, own.id)
        // popUpTo with inclusive drops the old home entry, so a new home screen is built and reads
        // the last map again after it was removed.
        rule.runOnIdle { nav.navigate("home") { popUpTo("home") { inclusive = true } } }
        drawn { rule.mapView().share(BaseTileHost.IMAGERY) > 0.9 }
        // With the last map gone, home falls back to plain imagery with no map title.
        assertFalse(rule.shows("Межевой план"))
        rule.saveScreen("home-default-map")
    }
}

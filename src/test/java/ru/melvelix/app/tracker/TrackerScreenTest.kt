/*
 * Tests the GPS tracker screen inside a two-route NavHost: recording from fixes fed through
 * Robolectric's LocationManager, saving, listing, renaming, deleting, exporting, showing tracks on
 * the map, the test ring, permissions and crash recovery. record grants permissions, starts
 * recording and feeds one fix per 30 s of shadow clock. saved writes a finished track straight
 * through Tracks, for tests that need existing data. pick answers the system's create-document
 * request with a content URI backed by a local file. TrackRecorder and the track files are shared
 * across tests, so @After stops and saves any recording left running.
 */
package ru.melvelix.app.tracker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isEditable
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.zip.ZipInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import ru.melvelix.app.appRule
import ru.melvelix.app.runFrames
import ru.melvelix.app.Route
import ru.melvelix.app.data.TrackFocus
import ru.melvelix.app.data.TrackPoint
import ru.melvelix.app.data.Tracks
import ru.melvelix.app.navigation.TrackerDestination
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp
import ru.melvelix.app.presentation.HomeScreen
import ru.melvelix.app.viewer.mapView
import ru.melvelix.app.viewer.share
import org.osmdroid.util.GeoPoint
import ru.melvelix.stubs.BaseTileHost
import ru.melvelix.app.shows

/** The GPS tracker through TrackerDestination in a NavHost; Robolectric's LocationManager feeds the fixes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class TrackerScreenTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The shadow of this LocationManager is what simulateLocation and setLastKnownLocation drive.
     */
    private val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Ends any recording a test left running, so recording state does not carry into the next
     * test.
     */
    @After fun stop() { TrackRecorder.stopAndSave(ctx) }

    /**
     * Starts on "tracker". The "home" route shows the real HomeScreen only when homeMap is set,
     * and plain text otherwise. The returned controller lets tests read or pop the back stack.
     */
    private fun open() = rule.showApp(
        "tracker",
        Route("tracker") { n, e -> TrackerDestination({ n.navigate(it) }, n)(e) },
        Route("home") { _, _ -> if (homeMap) HomeScreen() else Text("Главная карта") },
    )
    /**
     * Read when the home route composes, so a test sets it before open().
     */
    private var homeMap = false

    /**
     * Both permissions are granted up front, so starting a recording raises no permission request.
     */
    private fun grant() = shadowOf(rule.activity.application)
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)

    private fun fix(lat: Double, lon: Double, t: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        // The fixed altitude of 140 is what the screen shows as "140 м".
        latitude = lat; longitude = lon; altitude = 140.0; time = t
        // elapsedRealtimeNanos is read from the shadow clock, which record advances by 30 s before
        // each later fix.
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }

    private fun record(vararg at: Pair<Double, Double>) {
        grant()
        rule.onNodeWithText("Записать трек").performClick()
        // Fixes are fed only after the recorder reports that recording has started.
        rule.waitUntil(5_000) { TrackRecorder.recording }
        val t0 = System.currentTimeMillis()
        for ((i, p) in at.withIndex()) {
            // The clock moves 30 s before every fix but the first, and fix times are t0 + i·30 s:
            // four fixes span 0, 30, 60 and 90 s.
            if (i > 0) ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
            // waitForIdle after each fix lets the main looper deliver it before the next one.
            shadowOf(lm).simulateLocation(fix(p.first, p.second, t0 + i * 30_000L)); rule.waitForIdle()
        }
    }

    private fun waitFor(text: String) = rule.waitUntil(5_000) { rule.shows(text) }

    /** A 3-point track of about 220 m saved as a recording would be. */
    private fun saved(name: String) = Tracks.save(ctx, name, listOf(
        TrackPoint(59.9300, 30.3100, 10.0, 1_000_000L), TrackPoint(59.9310, 30.3100, 12.0, 1_060_000L),
        TrackPoint(59.9310, 30.3120, 11.0, 1_120_000L)), 1_000_000L, 120)!!

    private fun pick(button: String, file: File) {
        // The external-storage document URI is backed by a supplier writing into [file], so
        // whatever the app writes to it can be read back.
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A${file.name}")
        shadowOf(ctx.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        rule.onNodeWithText(button).performClick()
        // The button must ask for ACTION_CREATE_DOCUMENT, and the test answers with RESULT_OK and
        // the URI, as the system picker would.
        val asked = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.action)
        shadowOf(rule.activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        // Export is done once the file holds bytes.
        rule.waitUntil(5_000) { file.length() > 0 }
    }

    @Test fun recordsFedFixesShowsLengthAndDurationThenSavesTheTrack() {
        open()
        // north 111 m, again, then east: 0.33 km in 90 s
        record(59.930 to 30.310, 59.931 to 30.310, 59.932 to 30.310, 59.932 to 30.312)
        // Starting a recording must start TrackService.
        assertEquals(TrackService::class.java.name, shadowOf(rule.activity.application).nextStartedService.component!!.className)
        waitFor("0.33 км")
        // the timer counts the phone's clock from the start, ticking each second
        assertTrue(rule.runFrames(5_000) { rule.shows("Идёт запись 00:00:0") && !rule.shows("Идёт запись 00:00:00") })
        rule.saveScreen("tracker-recording")
        assertTrue(rule.shows("140 м"))
        // Each of the four fed fixes becomes a point.
        assertEquals(4, TrackRecorder.pointCount)

        rule.onNodeWithText("Остановить и сохранить").performClick()
        waitFor("Трек сохранён")
        val t = Tracks.all(ctx).single()
        assertEquals(333.0, t.lengthM.toDouble(), 3.0)
        // The duration must fall in 1..30 s, well short of the 90 s spanned by the fixes' time
        // stamps.
        assertTrue(t.durationS in 1..30)
        assertTrue(rule.shows(t.name))
        assertFalse(TrackRecorder.recording)
        // A successful save deletes the recovery file.
        assertFalse(Tracks.recoveryFile(ctx).exists())
        rule.saveScreen("tracker-saved")
    }

    @Test fun stoppingWithTooFewPointsSavesNothingAndSaysSo() {
        open()
        // A single fix is too few points for a track.
        record(59.930 to 30.310)
        rule.onNodeWithText("Остановить и сохранить").performClick()
        waitFor("Точек слишком мало — трек не сохранён")
        assertFalse(rule.shows("Трек сохранён"))
        // Nothing may have been written to the track store.
        assertTrue(Tracks.all(ctx).isEmpty())
    }

    @Test fun seesTheLiveTrackOnTheMapAndStopsItThere() {
        homeMap = true
        val nav = open()
        record(55.750 to 37.620, 55.751 to 37.620, 55.751 to 37.622)
        // The control whose text contains "Точка" leads to the screen holding the map that mapView
        // finds.
        rule.onNodeWithText("Точка", substring = true).performClick()
        val map = rule.mapView()
        // Centred between the fixes at zoom 16, so the whole live track is in view.
        rule.runOnIdle { map.controller.setZoom(16.0); map.controller.setCenter(GeoPoint(55.7505, 37.621)) }
        val red = 0xFFE83D28.toInt()
        // The red live line must cover over 0.2 % and the imagery over 90 % by share.
        assertTrue(rule.runFrames(15_000) { map.share(red) > 0.002 && map.share(BaseTileHost.IMAGERY) > 0.9 })
        rule.saveScreen("tracker-live")
        rule.onNodeWithText("● Запись трека").performClick()
        // 111 m north plus 0.002° east at 55.751 N (about 125 m) gives 236 m; "0:0" matches any
        // duration under ten minutes.
        waitFor("Пройдено 236 м за 0:0")
        assertTrue(rule.shows("точек 3."))
        // The stop control sits in its own window, so the screenshot takes the root view of that
        // node's semantics owner.
        rule.saveScreen("tracker-live-stop", (rule.onNodeWithText("■ Стоп и сохранить").fetchSemanticsNode().root as ViewRootForTest).view.rootView)
        rule.onNodeWithText("■ Стоп и сохранить").performClick()
        waitFor("Маршрут сохранён — он в Кабинете, «GPS Трекер»")
        // Once saved, the live line must vanish entirely: red share exactly 0.
        assertTrue(rule.runFrames(5_000) { map.share(red) == 0.0 })
        rule.saveScreen("tracker-live-saved")
        assertEquals(236, Tracks.all(ctx).single().lengthM)
        // Popping back to the tracker list must show the saved track's name.
        rule.runOnIdle { nav.popBackStack() }
        waitFor(Tracks.all(ctx).single().name)
    }

    // A text field in a dialog never lets Robolectric idle when the qualifiers set the screen size (robolectric#8460).
    @Config(qualifiers = "port")
    @Test fun listsRenamesAndDeletesTracks() {
        // [a] is kept for its id, so the renamed track can be found again afterwards.
        val a = saved("Утренний выход"); saved("Поле у реки")
        open()
        assertTrue(rule.shows("Поле у реки"))
        rule.onNodeWithText("Утренний выход").performClick()
        rule.onNodeWithText("Переименовать").performClick()
        // The rename dialog's field is the only editable node on screen.
        rule.onNode(isEditable()).performTextReplacement("Курган")
        rule.onNodeWithText("Сохранить").performClick()
        waitFor("Курган")
        assertEquals("Курган", Tracks.all(ctx).first { it.id == a.id }.name)
        rule.saveScreen("tracker-list")

        rule.onNodeWithText("Поле у реки").performClick()
        rule.onNodeWithText("Удалить").performClick()
        rule.waitUntil(5_000) { !rule.shows("Поле у реки") }
        assertEquals(listOf("Курган"), Tracks.all(ctx).map { it.name })
        // Deleting must remove the track's .json file, leaving one in the directory.
        assertEquals(1, Tracks.dir(ctx).listFiles()!!.count { it.name.endsWith(".json") })
    }

    @Test fun exportsATrackAsGpxKmlAndKmz() {
        saved("Балка")
        open()
        rule.onNodeWithText("Балка").performClick()
        val gpx = File(ctx.cacheDir, "t.gpx"); val kml = File(ctx.cacheDir, "t.kml"); val kmz = File(ctx.cacheDir, "t.kmz")
        pick("Экспорт в GPX", gpx)
        // Expects three trkpt elements with lat 59.93… and lon 30.31…, each followed by ele; [01]*
        // allows the trailing digits of 59.931 and 30.312.
        assertEquals(3, Regex("<trkpt lat=\"59\\.93[01]*\" lon=\"30\\.31[02]*\"><ele>").findAll(gpx.readText()).count())
        pick("Экспорт в KML", kml)
        // KML writes lon,lat,ele, so the third point reads 30.312,59.931,11.0.
        assertTrue(kml.readText().contains("30.312,59.931,11.0"))
        pick("Экспорт в KMZ", kmz)
        // The KMZ must be a zip whose first entry is doc.kml, and its text must equal the KML
        // export byte for byte.
        val doc = ZipInputStream(kmz.inputStream()).use { z -> assertEquals("doc.kml", z.nextEntry!!.name); z.readBytes().decodeToString() }
        assertEquals(kml.readText(), doc)
        waitFor("Сохранено")
        rule.saveScreen("tracker-export")
    }

    @Test fun showsATrackOnTheMap() {
        val t = saved("Балка")
        homeMap = true
        val nav = open()
        rule.onNodeWithText("Балка").performClick()
        rule.onNodeWithText("Посмотреть на карте").performClick()
        val map = rule.mapView()
        // "Посмотреть на карте" navigates to home and records the track's id in TrackFocus.
        assertEquals("home", nav.currentDestination?.route)
        assertEquals(t.id, TrackFocus.trackId)
        // zoomed to the track, drawn in blue
        assertTrue(rule.runFrames(10_000) { map.share(0xFF2E7DD7.toInt()) > 0.002 && map.share(BaseTileHost.IMAGERY) > 0.5 })
        assertTrue(map.zoomLevelDouble > 14)
        rule.saveScreen("tracker-on-map")
    }

    @Test fun makesTheTestRingAroundTheLastLocation() {
        grant()
        // Permissions are granted and a last known fix is set before the screen opens, so the ring
        // is built around 56.30, 43.90.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(56.30, 43.90, System.currentTimeMillis()))
        open()
        rule.onNodeWithText("Тестовый маршрут").performClick()
        rule.onNodeWithText("Создать").performClick()
        waitFor("Тестовый маршрут добавлен")
        val t = Tracks.all(ctx).single()
        // The centre of the ring's bounding box must lie at the last fix, within 0.001° of
        // latitude and 0.002° of longitude.
        assertEquals(56.30, (t.minLat + t.maxLat) / 2, 0.001)
        assertEquals(43.90, (t.minLon + t.maxLon) / 2, 0.002)
        // The test ring lasts 1800 s and measures between 1700 and 2300 m.
        assertEquals(1800, t.durationS)
        assertTrue(t.lengthM in 1700..2300)
        rule.saveScreen("tracker-test-ring")
    }

    @Test fun withoutLocationPermissionItAsksAndDoesNotRecord() {
        open()
        rule.onNodeWithText("Записать трек").performClick()
        // The permission request is answered by calling onRequestPermissionsResult directly with
        // every permission denied.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        waitFor("Без доступа к геолокации запись невозможна")
        assertFalse(TrackRecorder.recording)
        rule.saveScreen("tracker-no-permission")
    }

    @Test fun withLocationAllowedOnlyNotificationsAreAskedAndRecordingStartsEitherWay() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        open()
        rule.onNodeWithText("Записать трек").performClick()
        val asked = shadowOf(rule.activity).lastRequestedPermission
        // With location already granted, only POST_NOTIFICATIONS is requested, and denying it must
        // not stop recording.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.waitUntil(5_000) { TrackRecorder.recording }
        assertFalse(rule.shows("Без доступа к геолокации запись невозможна"))
    }

    /** A recording cut off with its process is saved from the recovery file when the next one starts. */
    @Test fun aRecordingLeftInTheRecoveryFileIsSavedOnTheNextStart() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Lines hold lat,lon,altitude,time, and an empty altitude is accepted. The cut-off "59.9"
        // is ignored, so 2 points from 1 000 000 to 1 030 000 ms give 30 s.
        Tracks.recoveryFile(ctx).writeText("59.93,30.31,,1000000\n59.931,30.31,150.0,1030000\n59.9")
        // The leftover recording is saved within start itself, since the track is read straight
        // after with no wait.
        TrackRecorder.start(ctx)
        val t = Tracks.all(ctx).single()
        assertEquals(1_000_000L, t.startedAt)
        assertEquals(30, t.durationS)
        assertEquals(2, t.pointCount)
        // After recovery, the file is left empty rather than deleted.
        assertEquals("", Tracks.recoveryFile(ctx).readText())
    }
}

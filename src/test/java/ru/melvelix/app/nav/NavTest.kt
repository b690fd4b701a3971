/*
 * Exercises navigation from the map viewer on a Robolectric device: picking a target, the azimuth
 * and distance against a compass, foot and car routes, arrival, following a saved track and typed
 * coordinates. Fixes come through fix, which first moves the main looper on 1100 ms and then
 * simulates a GPS location; headings come as rotation-vector events through heading; speech is
 * read back from the last TextToSpeech instance. Targets are started through the UI or by
 * NavState.start on the UI thread, and end clears NavState, TrackFocus, the session and ChatClient
 * after each test. Road routes need the account that signIn registers.
 */
package ru.melvelix.app.nav

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.DashPathEffect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTextToSpeech
import ru.melvelix.app.appRule
import ru.melvelix.app.chat.ChatClient
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.Session
import ru.melvelix.app.data.TrackFocus
import ru.melvelix.app.data.TrackPoint
import ru.melvelix.app.data.Tracks
import ru.melvelix.app.osm.OsmOverlay
import ru.melvelix.app.runFrames
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp
import ru.melvelix.app.shows
import ru.melvelix.app.viewer.mapView
import ru.melvelix.app.viewer.viewerRoute

/**
 * Phone-sized screen qualifier shared by most tests; the typed-coordinates test runs without it.
 */
private const val PHONE = "w360dp-h640dp"

/** Navigation in the map viewer; Robolectric's LocationManager gives the fixes, its SensorManager the compass, its TextToSpeech the voice. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NavTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Rotation-vector sensor added to the SensorManager in device(); heading sends its events to
     * that manager's listeners.
     */
    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
    /**
     * Holds the user id, nickname and token that signIn sets and end logs out.
     */
    private val session = Session.get(app)

    /**
     * Runs before each test: fine location is granted so the viewer can take fixes, the rotation
     * sensor is installed, and ChatClient is initialized, which end resets.
     */
    @Before fun device() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(sm).addSensor(rotation)
        ChatClient.init(app)
    }

    @After fun end() {
        // Stops navigation, turns the voice flag off, drops the focused track, logs out and resets
        // ChatClient, so no state carries over to the next test.
        NavState.stop(); NavState.voice = false; TrackFocus.clear(); session.logout(); ChatClient.reset()
    }

    /** Signs a fresh account of the app server in, as the profile screen does. */
    private fun signIn() {
        // The address carries nanoTime, so each run registers a new account; the suspend call is
        // run blocking as the test has no coroutine scope.
        val r = runBlocking { Api.register("n${System.nanoTime()}@test.example", "secret1", "Путник") }
        // user_id is asserted non-null; the stored token is what makes later road-route requests
        // go as this user.
        session.userId = r.user_id!!; session.nickname = r.nickname; session.token = r.token
    }

    /** Opens the default map at the start point. */
    private fun viewer() {
        rule.showApp("viewer/0", viewerRoute)
        val map = rule.mapView()
        // Zoom 15 centred between the test's start and target points, set on the UI thread that
        // owns the map.
        rule.runOnUiThread { map.controller.setZoom(15.0); map.controller.setCenter(GeoPoint(55.75, 37.625)) }
    }

    private fun fix(lat: Double, lon: Double) {
        // Moves the clock 1100 ms on before each fix, so consecutive fixes are always more than a
        // second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Fixes claim 4 m accuracy and are stamped with the current wall and elapsed-realtime
            // clocks.
            latitude = lat; longitude = lon; accuracy = 4f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        rule.waitForIdle()
    }

    /** The phone turned to [deg] (magnetic) about the vertical. */
    private fun heading(deg: Double) {
        // A rotation by an angle about the vertical is the quaternion (0, 0, sin(angle/2),
        // cos(angle/2)); the z part is negated, giving a turn of −deg. For 90°: h = π/4, values
        // (0, 0, −0.7071, 0.7071), the phone facing east.
        val h = Math.toRadians(deg) / 2
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0f, 0f, -sin(h).toFloat(), cos(h).toFloat())).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
        rule.waitForIdle()
    }

    /** Voice on: the speech engine the panel made reports it has started, as a device's does. */
    private fun voiceOn() {
        // «Голос выкл.» is the voice toggle while off; clicking it makes the panel create its
        // speech engine.
        click("Голос выкл.")
        rule.waitForIdle()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()!!
        // Calls the engine's init listener with SUCCESS by hand, as a device's engine does once
        // started.
        rule.runOnUiThread { shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS) }
    }

    /**
     * Polls frames for up to 20000 ms; the failure message names the text that never appeared.
     */
    private fun see(text: String) = assertTrue("shows $text", rule.runFrames(20_000) { rule.shows(text) })
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Empty when no speech engine has been created yet.
     */
    private fun spoken(): List<String> = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()

    @Test @Config(qualifiers = PHONE) fun azimuthToAnOsmObjectAgainstTheCompass() {
        // The hillfort of the OSM stand-in, tapped on the «Археология» layer; its card's «Маршрут» starts the way.
        val fort = GeoPoint(55.756, 37.600)
        rule.showApp("viewer/0", viewerRoute)
        val map = rule.mapView()
        // Zoom 14 centred on the fort, so the layer loads objects around it.
        rule.runOnIdle { map.controller.setZoom(14.0); map.controller.setCenter(fort) }
        // Turns on the «Археология» layer.
        click("Археология")
        // Waits until an OsmOverlay holds loaded points before tapping.
        assertTrue(rule.runFrames(20_000) { map.overlays.filterIsInstance<OsmOverlay>().any { it.data.points.isNotEmpty() } })
        val at = map.projection.toPixels(fort, null)
        // An ACTION_UP 5 px right of and 5 px above the fort's pixel, near enough to hit its
        // object.
        val tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x + 5f, at.y - 5f, 0)
        // Overlays are offered the tap top-most first, and any stops at the first one that returns
        // true.
        rule.runOnIdle { map.overlays.reversed().any { it.onSingleTapConfirmed(tap, map) } }
        click("Маршрут")
        // A fix south-west of the fort, so the target lies to the north-east.
        fix(55.7515, 37.594)
        heading(90.0)
        // The target is the tapped point, by the fort; it lies north-east, about 37°, and the phone faces east: to the left.
        val t = NavState.target!!
        // The fix is 626 m ±1 from the fort itself.
        assertEquals(626.0, NavGeo.distance(55.7515, 37.594, fort.latitude, fort.longitude), 1.0)
        // The shown distance is to the target, which is the tapped point and can differ slightly
        // from the fort.
        see(NavGeo.fmtDist(NavGeo.distance(55.7515, 37.594, t.lat, t.lon)))
        // The bearing of about 37° reads «СВ 3…»; with the phone facing 90° the target is 53° to
        // the left, hence «левее».
        assertTrue(rule.shows("СВ 3") && rule.shows("левее") && rule.shows("ст. 243.2 УК РФ") && t.label == "Городище на Сетуни")
        // The straight line to the target is the only dashed polyline, and it runs from the fix to
        // the target.
        val dash = map.overlays.filterIsInstance<Polyline>().single { it.outlinePaint.pathEffect is DashPathEffect }
        assertEquals(listOf(GeoPoint(55.7515, 37.594), GeoPoint(t.lat, t.lon)), dash.actualPoints.map { GeoPoint(it.latitude, it.longitude) })
        rule.saveScreen("nav-azimuth")
        click("Закрыть")
        // Closing clears the target and brings back the «Координаты» button.
        assertTrue(NavState.target == null && rule.shows("Координаты"))
    }

    @Test @Config(qualifiers = PHONE) fun footAndCarRoutesWithTheNextHintSpoken() {
        signIn()
        viewer()
        // Sets the target directly on the UI thread, skipping the picker.
        rule.runOnUiThread { NavState.start(NavTarget(55.762, 37.641, "Родник")) }
        fix(55.75, 37.62)
        // Voice is on before a route is asked for, so its first hint is spoken.
        voiceOn()
        click("Пешком")
        // Waits for the hint line, whose text contains «через ».
        see("через ")
        val foot = NavState.line!!
        // The text of the first hint, asserted non-null.
        val hint = RouteApi.hintText(foot.hints.first())!!
        assertTrue(rule.shows(NavGeo.fmtDist(foot.lengthM)) && rule.shows(NavGeo.fmtTime(foot.timeS!!)) && rule.shows(hint))
        // The spoken phrase ends with the hint's text.
        assertTrue(rule.runFrames(10_000) { spoken().any { it.endsWith(hint) } })
        rule.saveScreen("nav-foot")
        click("Авто")
        // Switching to car loads a new line; waits until the mode is CAR and loading has finished.
        assertTrue(rule.runFrames(20_000) { NavState.mode == NavMode.CAR && !NavState.loading })
        val car = NavState.line!!
        see(NavGeo.fmtTime(car.timeS!!))
        // The car keeps to the paved streets, and is quicker.
        assertNotEquals(foot.lats.toList() to foot.lons.toList(), car.lats.toList() to car.lons.toList())
        assertTrue(car.timeS!! < foot.timeS!!)
        rule.saveScreen("nav-car")
    }

    @Test @Config(qualifiers = PHONE) fun arrivesAtTheTarget() {
        viewer()
        // 0.001° of latitude north of the start fix, about 111 m.
        rule.runOnUiThread { NavState.start(NavTarget(55.751, 37.62, "Дуб")) }
        voiceOn()
        fix(55.75, 37.62)
        // From 55.75 the target is about 111 m away, shown as «110 м».
        see("110 м")
        // 0.00005° short of the target, about 5.6 m: close enough to arrive.
        fix(55.75095, 37.62)
        see("Цель достигнута")
        // The arrived flag is set and the spoken phrase is lower-case.
        assertTrue(NavState.arrived && rule.runFrames(10_000) { "цель достигнута" in spoken() })
        rule.saveScreen("nav-arrived")
    }

    @Test @Config(qualifiers = PHONE) fun followsARecordedTrack() {
        // Four points a minute apart.
        val pts = listOf(55.75 to 37.62, 55.752 to 37.621, 55.753 to 37.624, 55.755 to 37.625).mapIndexed { i, (lat, lon) -> TrackPoint(lat, lon, null, i * 60_000L) }
        // 900 is the total that the remaining time is scaled from below.
        val meta = Tracks.save(app, "Тропа к роднику", pts, 0L, 900)!!
        // Focuses the saved track so «По треку» has a track to follow.
        TrackFocus.show(meta.id)
        viewer()
        click("По треку")
        // The fix sits on the track's second point.
        fix(55.752, 37.621)
        // Past the first leg: what is left of the track, and the recorded time for that share.
        val left = Tracks.length(pts) - Tracks.distance(55.75, 37.62, 55.752, 37.621)
        // Distance left is the track's length minus its first leg.
        see(NavGeo.fmtDist(left))
        // Expected time left is 900 × left / total length, the saved total scaled by the share of
        // track remaining.
        assertTrue(NavState.mode == NavMode.TRACK && NavState.target!!.label == "Тропа к роднику" && rule.shows(NavGeo.fmtTime(900 * left / Tracks.length(pts))))
        rule.saveScreen("nav-track")
    }

    // At the default screen size: Robolectric's dialogs with a text field never get idle under a width and height
    // qualifier (robolectric/robolectric#8460).
    @Test fun typedCoordinatesDecimalAndDmsThenARoute() {
        signIn()
        viewer()
        click("Координаты")
        // Decimal degrees with commas as the decimal mark.
        rule.onNode(hasSetTextAction()).performTextInput("55,762 37,641")
        click("Проложить путь")
        // The label is the point formatted with five decimals.
        assertEquals(NavTarget(55.762, 37.641, "55.76200, 37.64100"), NavState.target)
        click("Закрыть")
        click("Координаты")
        // 45'43.2" is 45.72' = 0.762° and 38'27.6" is 38.46' = 0.641°, so this is the same point
        // in degrees, minutes and seconds.
        rule.onNode(hasSetTextAction()).performTextInput("55°45'43.2\" с.ш. 37°38'27.6\" в.д.")
        // The dialog shows the parsed point before the route is laid.
        see("55.76200, 37.64100")
        // The dialog has its own window, so it is captured from its decor view.
        rule.saveScreen("nav-coords", ShadowDialog.getLatestDialog().window!!.decorView)
        click("Проложить путь")
        fix(55.75, 37.62)
        click("Пешком")
        see("через ")
        // After the foot route the mode is FOOT.
        assertEquals(NavMode.FOOT, NavState.mode)
    }

    @Test @Config(qualifiers = PHONE) fun signedOutARoadRouteGivesTheSignInMessage() {
        viewer()
        rule.runOnUiThread { NavState.start(NavTarget(55.762, 37.641, "Родник")) }
        fix(55.75, 37.62)
        click("Авто")
        // Signed out, «Авто» gives the sign-in message instead of a road route, and the mode stays
        // AZIMUTH.
        see("Маршруты по дорогам доступны после входа в Кабинете")
        assertEquals(NavMode.AZIMUTH, NavState.mode)
        rule.saveScreen("nav-signed-out")
    }
}

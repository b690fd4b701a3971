/*
 * Walks the survey screen end to end on fake sensors and card audio. The library is emptied and
 * taught one coin signature through an ApexEngine capture. The test then fills in the setup,
 * calibrates the stride over 12 strides and walks two lanes: one over the coin, one over a pass no
 * signature names. It ends by checking the saved survey and the JPEG plan handed to the share
 * chooser. With autoAdvance off, time moves only through runFrames, and walk() feeds the sensor
 * events in between.
 */
package ru.melvelix.app.apexdsp

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import ru.melvelix.app.Route
import ru.melvelix.app.appRule
import ru.melvelix.app.runFrames
import ru.melvelix.app.shows
import ru.melvelix.app.apexdsp.survey.SurveySession
import ru.melvelix.app.navigation.ApexSurveyDestination
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class SurveyScreenTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val audio = DetectorAudio()
    private val sensors = shadowOf(ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    /**
     * Both sensors are added to the sensor manager in the test, before the screen is shown, so the
     * session finds them when it starts.
     */
    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR)


    private fun feel(sensor: Sensor, vararg values: Float) = sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build())

    /** [n] strides as the phone feels them (a jolt up, a dip), facing the same way, about three a second. */
    private fun walk(n: Int, session: SurveySession, until: () -> Boolean = { false }) {
        // The target is counted from the current step count, so walk adds n steps to whatever the
        // session has already counted.
        val target = session.steps + n
        while (session.steps < target && !until()) {
            // An identity rotation, so every stride faces the same way.
            feel(rotation, 0f, 0f, 0f, 1f)
            // An upward jolt followed by a dip on the z axis, about 4 above and 3 below gravity's
            // 9.8, makes one stride.
            feel(accelerometer, 0f, 0f, 13.8f)
            feel(accelerometer, 0f, 0f, 6.8f)
            // 330 ms per stride, about three strides a second.
            rule.runFrames(330)
        }
    }

    private fun click(text: String) { rule.onNodeWithText(text, substring = true).performClick(); rule.runFrames(100) }

    @Test
    fun aPlotWalkedLaneByLaneShowsItsTargetsThenSavesAndSharesThePlan() {
        // The session is process-wide, so it is reset before the test.
        SurveySession.reset()
        sensors.addSensor(accelerometer); sensors.addSensor(rotation)
        ApexSettings.setSource(ctx, InputSource.CARD)
        DetectorAudio.install(audio, card = true)
        runBlocking { SignatureStore.load(ctx); SignatureStore.items.value.forEach { SignatureStore.remove(ctx, it.meta.uid) } }
        rule.mainClock.autoAdvance = false
        rule.showApp("apex/survey", Route("apex/survey") { nav, e -> ApexSurveyDestination(nav)(e) })
        val session = SurveySession.get(ctx)
        assertTrue(rule.runFrames(5_000) { ApexEngine.status.value.running })
        // A coin taught to the library, as the trainer does.
        val coin = audio.response(1100f, 420, 1, 0, 0.3f)
        runBlocking {
            // Capture runs for 2.5 s. The coin is played 700 ms in, so the pass falls inside the
            // capture window.
            val cap = async { ApexEngine.captureTemplate(2_500) }
            delay(700); audio.play(coin)
            SignatureStore.add(ctx, ApexEngine.buildSignature(cap.await(), SignatureMeta("", "Монета", "COIN")))
        }

        click("НАСТРОЙКА")
        rule.onNode(hasSetTextAction() and hasText("Ширина", substring = true)).performTextReplacement("1")
        // Values are typed with a comma as the decimal mark, and the session must read 4,5 as 4.5.
        rule.onNode(hasSetTextAction() and hasText("Длина", substring = true)).performTextReplacement("4,5")
        rule.onNode(hasSetTextAction() and hasText("Шаг между", substring = true)).performTextReplacement("0,5")
        rule.runFrames(100)
        rule.saveScreen("survey-setup")
        click("НАЧАТЬ СЪЁМКУ")
        assertEquals(4.5, session.plot.length, 0.0)
        // A width of 1 with a spacing of 0.5 must give 2 lanes.
        assertEquals(2, session.plot.laneCount)

        // The stride: 12 strides over the 10 m mark.
        assertTrue(rule.shows("ОТМЕТИТЬ 10 м"))
        walk(12, session)
        rule.saveScreen("survey-calibrate"); click("ОТМЕТИТЬ 10 м")
        // 10 m over 12 strides is about 0.833 m per stride.
        assertEquals(10.0 / 12, session.stepLength, 1e-9)

        // Lane 1 with the coin under it, lane 2 with an iron thing no signature names.
        click("НАЧАТЬ ПРОХОД 1")
        walk(2, session)
        audio.play(coin)
        // The detection comes from the audio thread, so frames run until it arrives or 3 s pass.
        assertTrue(rule.runFrames(3_000) { session.detections.value.isNotEmpty() })
        // At most 20 strides, stopping as soon as the lane ends and scanning is over.
        walk(20, session) { session.phase.value != SurveySession.Phase.SCANNING }
        rule.saveScreen("survey-lane1")
        click("НАЧАТЬ ПРОХОД 2")
        walk(3, session)
        audio.play(audio.response(330f, 300, 3, 3, 0.3f))
        assertTrue(rule.runFrames(3_000) { session.detections.value.size == 2 })
        walk(20, session) { session.phase.value == SurveySession.Phase.DONE }
        // The survey is written to disk after DONE, so the test waits for the file to appear.
        assertTrue(rule.runFrames(2_000) { SurveySession.list(ctx).isNotEmpty() })
        rule.saveScreen("survey-done")

        val found = session.detections.value
        // The second pass matches no signature, so its label is blank. Lanes are numbered from 0.
        assertEquals(listOf("Монета", ""), found.map { it.label })
        assertEquals(listOf(0, 1), found.map { it.lane })
        val saved = SurveySession.load(SurveySession.list(ctx).first())!!
        assertEquals(found, saved.detections)
        assertEquals(2, saved.lanes.size)

        click("СНИМОК")
        assertTrue(rule.runFrames(5_000) { rule.shows("Снимок:") })
        // The screen starts a chooser whose EXTRA_INTENT holds the actual share intent.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/jpeg", share.type)
        // The JPEG is found in the survey directory under the last path segment of the shared URI.
        val jpeg = File(SurveySession.dir(ctx), share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.lastPathSegment!!)
        val bytes = jpeg.readBytes()
        val plan = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertNotNull(plan)
        // The decoded plan is also written out as a PNG next to the screenshots.
        File("target/screens/survey-plan.png").outputStream().use { plan.compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.saveScreen("survey-shared")
    }
}

/*
 * Runs the detector screen against DetectorAudio, a test audio source installed with or without a
 * card and record permission. The Compose clock is stepped by runFrames. Training records through
 * ApexEngine.captureTemplate while the source plays a pass, then stores the built signature in
 * SignatureStore. The detection test replays each pass and waits for its name and vibration. Other
 * tests save one screen per visual mode and compare them pixel by pixel, and follow the no-card,
 * phone-microphone, permission, plug-in and lost-stream paths through the screen text and
 * ApexEngine.status.
 */
package ru.melvelix.app.apexdsp

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.Manifest
import android.graphics.BitmapFactory
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.VibratorManager
import androidx.compose.material3.Text
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import ru.melvelix.app.apexdsp.ui.ApexMode
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.Route
import ru.melvelix.app.appRule
import ru.melvelix.app.runFrames
import ru.melvelix.app.shows
import ru.melvelix.app.navigation.ApexDestination
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class ApexScreenTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Each test instance has its own source. install puts it in place, and the tests play passes
     * or noise into it.
     */
    private val audio = DetectorAudio()

    /** The instrument's modes draw every frame, so the test clock runs by hand. */
    private fun open() {
        rule.mainClock.autoAdvance = false
        rule.showApp("apex", Route("apex") { nav, e -> ApexDestination(nav)(e) })
    }


    /** Trains a signature the way the trainer does: the engine records while the coil passes once. */
    private fun train(name: String, cls: String, pass: FloatArray) = runBlocking {
        // Capture starts in its own coroutine before anything is played. The 700 ms delay lets
        // recording begin before the pass arrives.
        val cap = async { ApexEngine.captureTemplate(2_500) }
        delay(700); audio.play(pass)
        // Waits for the capture, builds a signature with the given name and class, and adds it to
        // the library.
        SignatureStore.add(ctx, ApexEngine.buildSignature(cap.await(), SignatureMeta("", name, cls)))
    }

    @Test
    fun namesEachTrainedTargetAndNoneInNoise() {
        // The source is set to the card, and install reports a card present, so the instrument
        // starts listening.
        ApexSettings.setSource(ctx, InputSource.CARD)
        DetectorAudio.install(audio, card = true)
        open()
        // runFrames reports whether the condition became true within the given time. кГц shows
        // once the instrument is running.
        assertTrue(rule.runFrames(5_000) { rule.shows("кГц") })
        val coin = audio.response(1100f, 420, 1, 0, 0.3f)
        val nail = audio.response(330f, 300, 3, 3, 0.3f)
        train("Монета", "COIN", coin)
        train("Гвоздь", "NAIL", nail)
        // The shadow vibrator is told a vibrator exists, so the hit vibrations are recorded and
        // can be read back.
        val vibrator = shadowOf(ctx.getSystemService(VibratorManager::class.java)!!.defaultVibrator).apply { setHasVibrator(true) }
        for ((name, pass) in listOf("Монета" to coin, "Гвоздь" to nail)) {
            // Frames run before each pass, so it is played well after the training and after the
            // previous hit.
            rule.runFrames(1_500)
            audio.play(pass)
            assertTrue(name, rule.runFrames(3_000) { rule.shows(name) })
            rule.saveScreen("apex-hit-$name")
            // Each hit is felt: a double tap for a find, one pulse for iron.
            rule.runFrames(200)
            // The find is read back as a pattern and the iron hit as a single duration, matching
            // the two ways the shadow records a vibration.
            if (name == "Монета") assertEquals(listOf(0L, 16L, 46L, 24L), vibrator.pattern.toList())
            else assertEquals(90L, vibrator.milliseconds)
        }
        rule.runFrames(1_500)
        audio.play(audio.noise(3_000, 0.05f))
        // Low noise played for the same span must name neither trained target.
        assertFalse(rule.runFrames(3_000) { rule.shows("Монета") || rule.shows("Гвоздь") })
    }

    /** Mean difference per channel between two screens, over the instrument's part of them. */
    private fun differ(a: String, b: String): Float {
        // Reads the PNGs that saveScreen wrote earlier in the same test under target/screens.
        fun png(name: String) = java.io.File("target/screens/$name.png").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val x = png(a); val y = png(b)
        var sum = 0L; var n = 0
        // Samples every third pixel in both directions, over the rows from 2/5 to 4/5 of the
        // height. A 740-row screen gives rows 296 to 591.
        for (py in x.height * 2 / 5 until x.height * 4 / 5 step 3) for (px in 0 until x.width step 3) {
            val p = x.getPixel(px, py); val q = y.getPixel(px, py)
            // Shifts 0, 8 and 16 take blue, green and red; alpha is ignored. n counts one sample
            // per channel.
            for (sh in intArrayOf(0, 8, 16)) sum += kotlin.math.abs((p shr sh and 255) - (q shr sh and 255))
            n += 3
        }
        // The mean absolute difference per channel, on the 0 to 255 scale.
        return sum.toFloat() / n
    }

    @Test
    fun eachVisualModeShows() {
        ApexSettings.setSource(ctx, InputSource.CARD)
        DetectorAudio.install(audio, card = false)
        open()
        // Without a card the demonstration feeds the instrument.
        rule.onNodeWithText("ПОКАЗАТЕЛЬНЫЙ ЗАХВАТ").performClick()
        assertTrue(rule.runFrames(2_000) { rule.shows("показательный захват") })
        // Each mode is opened by its title and given 600 ms of frames before its screen is saved
        // under the mode's name.
        for (m in ApexMode.entries) {
            rule.onNodeWithText(m.title).performClick()
            rule.runFrames(600)
            rule.saveScreen("apex-mode-${m.name}")
        }
        for (a in ApexMode.entries) for (b in ApexMode.entries) {
            // a < b uses enum order, so each pair is compared once. Every two modes must differ by
            // more than 10 levels on average.
            if (a < b) assertTrue("$a $b", differ("apex-mode-${a.name}", "apex-mode-${b.name}") > 10f)
        }
    }

    @Test
    fun withoutPermissionAsksForIt() {
        DetectorAudio.install(audio, card = true, permission = false)
        open()
        // Without permission, the prompt shows at once, before any frames run.
        assertTrue(rule.shows("нужен доступ к звуку"))
        rule.onNodeWithText("РАЗРЕШИТЬ ЗАПИСЬ").performClick()
        rule.runFrames(300)
        // RECORD_AUDIO is the only permission requested.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
        // Until permission is granted, the engine stays stopped.
        assertFalse(ApexEngine.status.value.running)
    }

    @Test
    fun withoutCardListensThroughThePhoneAndStopsOnLeaving() {
        ApexSettings.setSource(ctx, InputSource.CARD)
        DetectorAudio.install(audio, card = false)
        rule.mainClock.autoAdvance = false
        // The apex/train route shows only a Text, so leaving the instrument for it can be seen
        // through ApexEngine.status.
        rule.showApp("apex", Route("apex") { nav, e -> ApexDestination(nav)(e) }, Route("apex/train") { _, _ -> Text("обучение") })
        assertTrue(rule.runFrames(3_000) { rule.shows("ПОДКЛЮЧИТЕ КАРТУ") })
        // Checking again twice without a card keeps the connect-card prompt.
        repeat(2) { rule.onNodeWithText("ПРОВЕРИТЬ СНОВА").performClick(); rule.runFrames(300) }
        assertTrue(rule.shows("ПОДКЛЮЧИТЕ КАРТУ"))
        rule.onNodeWithText("СЛУШАТЬ МИКРОФОНОМ ТЕЛЕФОНА").performClick()
        assertTrue(rule.runFrames(3_000) { rule.shows("микрофон телефона ·") })
        // While listening through the phone, the screen marks some features as card-only.
        assertTrue(rule.shows("только со звуковой картой"))
        rule.saveScreen("apex-phone")
        rule.onNodeWithText("обучение").performClick()
        // Navigating away to the training route stops the engine.
        assertTrue(rule.runFrames(3_000) { !ApexEngine.status.value.running })
    }

    @Test
    fun pluggingTheCardStartsTheInstrumentAndLosingTheStreamSaysSo() {
        ApexSettings.setSource(ctx, InputSource.CARD)
        DetectorAudio.install(audio, card = false)
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()
        // The USB device is registered only as an output, which the screen reports as the wrong
        // card.
        shadowOf(am).setOutputDevices(listOf(usb))
        open()
        assertTrue(rule.runFrames(3_000) { rule.shows("ЭТО НЕ ТА КАРТА") })
        // Adding the same device as an input, with notification, lets the instrument start on its
        // own.
        shadowOf(am).addInputDevice(usb, true)
        assertTrue(rule.runFrames(3_000) { rule.shows("кГц") })
        // Setting lost makes the source's stream stop, which the screen reports as a broken
        // stream.
        audio.lost = true
        assertTrue(rule.runFrames(3_000) { rule.shows("ПОТОК ОБОРВАЛСЯ") })
        rule.saveScreen("apex-lost")
    }
}

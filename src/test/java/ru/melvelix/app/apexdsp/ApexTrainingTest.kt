/*
 * Drives the training screen end to end on the sound-card input and checks what it shows, how it
 * colours its prompts and what it saves. Each test first empties the signature library, selects
 * the card as the source and installs one DetectorAudio as the AudioRecord source. It then records
 * two takes: a weak one, which must be refused, and a strong one, which must be accepted. The
 * strong take is saved under a typed name and then looked up on the library screen. Compose time
 * is moved only by run(), in step with real sleeps, because the audio comes at wall-clock pace.
 */
package ru.melvelix.app.apexdsp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.Route
import ru.melvelix.app.apexdsp.ui.Alarm
import ru.melvelix.app.apexdsp.ui.Lock
import ru.melvelix.app.appRule
import ru.melvelix.app.navigation.ApexTrainingDestination
import ru.melvelix.app.navigation.ApexLibraryDestination
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp

/**
 * Native graphics mode makes view.draw produce real pixels, which ink() counts to tell which
 * colour a message is drawn in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1500dp")
class ApexTrainingTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * One source serves the whole test: install() puts it at the input, and take() queues each
     * pass into it.
     */
    private val audio = DetectorAudio()

    /** The screen's clock keeps pace with the wall clock, by which the card's audio comes. */
    private fun run(ms: Long) {
        // Each 50 ms of virtual Compose time is matched by 50 ms of real sleep. A length that is
        // not a multiple of 50 rounds up: run(120) takes three steps, or 150 ms.
        for (t in 0 until ms step 50) { rule.mainClock.advanceTimeBy(50); Thread.sleep(50) }
    }

    /** Pixels of [color] in the text that holds [text]: the colour it is written in. */
    private fun ink(text: String, color: Color): Int {
        // The match must hit exactly one node, or fetchSemanticsNode throws.
        val b = rule.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInWindow
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val want = color.toArgb()
        // Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha. A pixel
        // counts when each channel is within 12 of the wanted colour.
        fun near(p: Int) = (0..16 step 8).all { abs((p shr it and 255) - (want shr it and 255)) <= 12 }
        return (b.top.toInt() until b.bottom.toInt()).sumOf { y -> (b.left.toInt() until b.right.toInt()).count { x -> near(bmp.getPixel(x, y)) } }
    }

    /** One take: the button, the 3-2-1 countdown, then the coil passes the target once. */
    private fun take(button: String, peak: Float) {
        rule.onNodeWithText(button, substring = true).performClick()
        // The 2.3 s wait lets the countdown run out, so the pass queued next falls inside the
        // recording.
        run(2_300)
        // A 420 ms, 1100 Hz pass with one swell and no overtones, peaking at the given level.
        audio.play(audio.response(1100f, 420, 1, 0, peak))
        run(3_000)
    }

    @Test
    fun recordsATargetRefusesAWeakTakeAndSavesToTheLibrary() {
        Library.fill(ctx)
        ApexSettings.setSource(ctx, InputSource.CARD)
        DetectorAudio.install(audio, card = true)
        // With autoAdvance off, Compose time moves only through run(), which keeps the UI clock in
        // step with the audio.
        rule.mainClock.autoAdvance = false
        val nav = rule.showApp("apex/train",
            Route("apex/train") { n, e -> ApexTrainingDestination(n)(e) }, Route("apex/library") { n, e -> ApexLibraryDestination(n)(e) })
        rule.waitUntil(5_000) { ApexEngine.status.value.running }

        // A peak of 0.03 is meant to land in the weak band, so the take is graded weak and saving
        // stays disabled.
        take("Начать запись", 0.03f)
        rule.saveScreen("apex-train-weak")
        rule.onNodeWithText("Качество: слабый", substring = true).assertExists()
        rule.onNodeWithText("Сохранить сигнатуру").assertIsNotEnabled()

        // A peak ten times higher gives a single detected peak and a good grade.
        take("Записать заново", 0.3f)
        rule.onNodeWithText("Получено: пиков 1,", substring = true).assertExists()
        rule.onNodeWithText("Качество: хороший", substring = true).assertExists()
        rule.saveScreen("apex-train")
        rule.onNodeWithText("Сохранить сигнатуру").performClick()
        run(100)
        // Saving without a name must draw the prompt in Alarm colour and none of it in Lock
        // colour.
        assertTrue(ink("Назовите цель", Alarm) > 50 && ink("Назовите цель", Lock) == 0)
        rule.saveScreen("apex-train-noname")
        // The name typed after the take keeps it.
        rule.onNodeWithText("Понятное имя цели").performTextInput("Копейка 1798")
        rule.onNodeWithText("Сохранить сигнатуру").performClick()
        run(500)
        // After a name is given, the confirmation is drawn in Lock colour only.
        assertTrue(ink("Сигнатура сохранена", Lock) > 50 && ink("Сигнатура сохранена", Alarm) == 0)
        rule.saveScreen("apex-train-saved")

        // The library was emptied at the start, so exactly one record must exist.
        val saved = SignatureStore.items.value.single()
        // The class is not typed by the user, so COIN comes from the take itself.
        assertEquals("Копейка 1798" to "COIN", saved.meta.targetName to saved.meta.targetClass)
        rule.runOnUiThread { nav.navigate("apex/library") }
        run(500)
        rule.onNodeWithText("Копейка 1798").assertExists()
        rule.saveScreen("apex-train-library")
    }
}

package ru.melvelix.app.apexdsp

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
import ru.melvelix.app.navigation.AppNavEntry39
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class ApexScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val audio = DetectorAudio()

    /** The instrument's modes draw every frame, so the test clock runs by hand. */
    private fun open() {
        rule.mainClock.autoAdvance = false
        rule.showApp("apex", Route("apex") { nav, e -> AppNavEntry39(nav)(e) })
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets [ms] of real time pass with the screen drawing; stops early once [until] holds. */
    private fun run(ms: Long, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            rule.mainClock.advanceTimeByFrame()
            if (until()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** Trains a signature the way the trainer does: the engine records while the coil passes once. */
    private fun train(name: String, cls: String, pass: FloatArray) = runBlocking {
        val cap = async { ApexEngine.captureTemplate(2_500) }
        delay(700); audio.play(pass)
        SignatureStore.add(ctx, ApexEngine.buildSignature(cap.await(), SignatureMeta("", name, cls)))
    }

    @Test
    fun namesEachTrainedTargetAndNoneInNoise() {
        ApexSettings.setSource(ctx, InputSource.CARD)
        DetectorAudio.install(audio, card = true)
        open()
        assertTrue(run(5_000) { shows("кГц") })
        val coin = audio.response(1100f, 420, 1, 0, 0.3f)
        val nail = audio.response(330f, 300, 3, 3, 0.3f)
        train("Монета", "COIN", coin)
        train("Гвоздь", "NAIL", nail)
        for ((name, pass) in listOf("Монета" to coin, "Гвоздь" to nail)) {
            run(1_500)
            audio.play(pass)
            assertTrue(name, run(3_000) { shows(name) })
            rule.saveScreen("apex-hit-$name")
        }
        run(1_500)
        audio.play(audio.noise(3_000, 0.05f))
        assertFalse(run(3_000) { shows("Монета") || shows("Гвоздь") })
    }
}

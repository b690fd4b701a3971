/*
 * Checks the scope screen by counting pixels of a colour in a bitmap drawn from the activity's
 * window. The counted band starts under the кепстры c1–c4 toggle and runs 320 dp down. Two
 * signatures of different lengths are seeded and picked. The counts then show whether the blue
 * cepstrum trace, or the Lock and AccentBright envelope traces, are drawn. The Compose clock is
 * advanced by hand so each bitmap reflects the clicks just made.
 */
package ru.melvelix.app.apexdsp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import ru.melvelix.app.apexdsp.ui.AccentBright
import ru.melvelix.app.apexdsp.ui.Lock
import ru.melvelix.app.appRule
import ru.melvelix.app.navigation.ApexScopeDestination
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp-xhdpi")
class ApexScopeTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** Pixels of [color] on the scope, the 320 dp under its channel toggles, right of [from] (a share of the width). */
    private fun pixels(color: Color, from: Float = 0f): Int {
        val want = color.toArgb()
        // Compares the 8-bit channel at the given shift with the wanted colour's, allowing 12
        // levels either way. A red of 200 matches a wanted 190, while 203 against 190 does not.
        fun near(p: Int, shift: Int) = abs((p shr shift and 255) - (want shr shift and 255)) <= 12
        // Shifts 16, 8 and 0 select red, green and blue of the ARGB value, so all three must be
        // near.
        return pixels(from) { p -> near(p, 16) && near(p, 8) && near(p, 0) }
    }

    /** Blue pixels: only the c4 cepstrum trace is drawn in blue. */
    private fun bluePixels() = pixels { p -> (p and 255) > (p shr 16 and 255) + 60 }

    private fun pixels(from: Float = 0f, match: (Int) -> Boolean): Int {
        // With autoAdvance off, moving the clock 100 ms lets pending recomposition and drawing
        // happen before the capture.
        rule.mainClock.advanceTimeBy(100)
        // The band starts at the bottom edge of the cepstrum toggle.
        val top = rule.onNodeWithText("кепстры c1–c4").fetchSemanticsNode().boundsInWindow.bottom.toInt()
        val view = rule.activity.window.decorView
        // Draws the whole decor view into a bitmap of its own size.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        var n = 0
        // 320 dp becomes 640 rows at xhdpi density 2.0, cut off at the bitmap's height.
        for (y in top until minOf(bmp.height, top + (320 * view.resources.displayMetrics.density).toInt()))
            // from is a share of the width. On an 822-pixel-wide bitmap, 0.3 starts the count at
            // column 246.
            for (x in (bmp.width * from).toInt() until bmp.width) { val p = bmp.getPixel(x, y); if (match(p)) n++ }
        return n
    }

    @Test
    fun showsTwoChosenSignaturesEnvelopesAndCepstra() {
        Library.fill(ctx, Library.sig("Монета", "COIN", 2, frames = 60, hz = 2), Library.sig("Гвоздь", "NAIL", 1, frames = 30, hz = 5))
        // The clock is stopped before the screen mounts, so frames only move when the test
        // advances them.
        rule.mainClock.autoAdvance = false
        rule.showApp("apex/scope", Route("apex/scope") { n, e -> ApexScopeDestination(n)(e) })
        // With no signature picked, nothing blue is drawn.
        assertEquals(0, bluePixels())
        rule.onNodeWithText("Монета").performClick()
        // The clock moves between the picks so the first one is handled before the second.
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("Гвоздь").performClick()
        assertTrue(bluePixels() > 100)
        rule.saveScreen("apex-scope")

        // Switching the cepstra off clears the blue trace, and both envelope colours appear.
        rule.onNodeWithText("кепстры c1–c4").performClick()
        assertEquals(0, bluePixels())
        assertTrue(pixels(Lock) > 100)
        assertTrue(pixels(AccentBright) > 100)
        rule.saveScreen("apex-scope-envelopes")

        // Picked the other way round, the longer Монета is second: its dot and its trace both take the second colour.
        rule.onNodeWithText("Монета").performClick()
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("Монета").performClick()
        // From 30% of the width on, only Монета's longer trace remains. It is now drawn in
        // AccentBright, with no Lock pixels there.
        assertEquals(0, pixels(Lock, 0.3f))
        assertTrue(pixels(AccentBright, 0.3f) > 100)
        rule.saveScreen("apex-scope-reversed")
    }
}

/*
 * Drives the archeo-scan weights screen in a navigation host under Robolectric and checks that a
 * chosen preset and a hand-set weight are stored by ScanSettings and shown again after the screen
 * is left and reopened. The test starts on a tools route and navigates to the scan route. It then
 * picks a preset, moves one slider so the label changes to the custom-weights text, goes back and
 * opens the screen again. At each stage it checks both the visible text and the array that
 * ScanSettings.load returns.
 */
package ru.melvelix.app.archeo

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.Route
import ru.melvelix.app.appRule
import ru.melvelix.app.archeoscan.ScanSettings
import ru.melvelix.app.navigation.ArcheoScanDestination
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp
import ru.melvelix.app.shows

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ArcheoScanScreenTest {
    @get:Rule val rule = appRule<ComponentActivity>()

    @Test
    fun weightsAndAPresetAreKeptOnReopening() {
        val nav = rule.showApp("tools", Route("tools") { _, _ -> Text("Приборы") },
            Route("archeo") { n, e -> ArcheoScanDestination(n)(e) })
        rule.runOnUiThread { nav.navigate("archeo") }
        // A first visit with no stored choice shows the balanced preset.
        rule.onNodeWithText("Набор: Сбалансированно").assertExists()

        rule.onNodeWithText("Курганы").performClick()
        rule.onNodeWithText("Набор: Курганы").assertExists()
        // Index 3 of PRESETS is expected to be the preset whose button reads «Курганы», and the
        // stored weights must match its array within 1e-6.
        assertArrayEquals(ScanSettings.PRESETS[3].second, ScanSettings.load(ApplicationProvider.getApplicationContext()), 1e-6f)

        // «Рельеф», the last slider, to the full: 1 of 1.6 in all.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[4]
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        rule.onNodeWithText("Свои веса").assertExists()
        // Setting that slider to 1 of a 1.6 total gives 1 / 1.6 = 0.625, which is shown rounded as
        // 63 %.
        rule.onNodeWithText("63 %").assertExists()

        // The back link may lie below the fold, so it is scrolled into view before the click.
        rule.onNodeWithText("‹ Приборы").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals("tools", nav.currentDestination?.route)
        // Opening the route again composes the screen anew, so the checks below see what is
        // restored on reopening.
        rule.runOnUiThread { nav.navigate("archeo") }
        rule.waitForIdle()
        assertTrue(rule.shows("Свои веса") && rule.shows("63 %") && rule.shows("Рельеф"))
        // Index 4 of the stored array is the slider moved above, and it must hold exactly the
        // value that was set.
        assertEquals(1f, ScanSettings.load(ApplicationProvider.getApplicationContext())[4], 1e-6f)
        rule.saveScreen("archeo-weights")
    }
}

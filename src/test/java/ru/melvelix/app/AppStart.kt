package ru.melvelix.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.viewer.mapView
import ru.melvelix.app.viewer.share
import ru.melvelix.stubs.BaseTileHost

/**
 * The program's start here: MainActivity under Robolectric, with every stand-in of stubs/ started and the app's
 * settings pointed at them (ru.melvelix.stubs.StandInApp), on a common phone's screen. Waits for the map's base tiles,
 * prints the first screen's text, saves target/screens/start.png, and fails without the map, its chips or the five
 * tabs. Run: mvn -B -ntp -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @get:Rule val rule = appRule<MainActivity>()

    @Test
    fun start() {
        val map = rule.mapView()
        val drawn = rule.runFrames(20_000) { map.share(BaseTileHost.IMAGERY) > 0.85 }
        val texts = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }.toList()
        }
        println("MainActivity shows: " + texts.joinToString(" | "))
        rule.saveScreen("start")
        assertTrue("the base tiles are drawn", drawn)
        for (label in listOf("Спутник", "Главная", "Карты", "Приборы", "Чат", "Кабинет")) assertTrue(label, label in texts)
    }
}

package ru.melvelix.app.shell

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.Route
import ru.melvelix.app.navigation.ToolsDestination
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp

/** The Tools tab through ToolsDestination: each of the four entries goes to its tool's route. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToolsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun eachToolOpensItsRoute() {
        val tools = listOf("APEX — детектор" to "apex", "АрхеоСкан" to "archeo", "Небосвод" to "nebosvod", "Погода" to "weather")
        val nav = rule.showApp("tools", Route("tools") { nav, e -> ToolsDestination(nav)(e) },
            *tools.map { (_, r) -> Route(r) { _, _ -> } }.toTypedArray())
        rule.saveScreen("tools")
        for ((label, route) in tools) {
            rule.onNodeWithText(label).performClick()
            rule.waitForIdle()
            assertEquals(route, nav.currentDestination?.route)
            rule.runOnUiThread { nav.popBackStack() }
            rule.waitForIdle()
        }
    }
}

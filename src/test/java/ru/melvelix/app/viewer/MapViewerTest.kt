package ru.melvelix.app.viewer

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.Route
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.LastMap
import ru.melvelix.app.data.Session
import ru.melvelix.app.data.UserMaps
import ru.melvelix.app.presentation.HomeScreen
import ru.melvelix.app.runFrames
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp
import ru.melvelix.app.shows
import ru.melvelix.stubs.BaseTileHost

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapViewerTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val purple = 0xFF7A3FA0.toInt()

    @After fun signOut() = Session.get(app).logout()

    @Test fun opensAnOwnMapOverTheImagery() {
        val own = ownMap(app, "Межевой план", purple)
        rule.showApp("usermap/${own.id}", userMapRoute)
        val map = rule.mapView()
        assertTrue(rule.runFrames(20_000) { map.share(purple) > 0.2 && map.share(BaseTileHost.IMAGERY) > 0.05 })
        assertTrue(rule.shows("Межевой план"))
        rule.saveScreen("viewer-own-map")
        assertEquals(own.id to true, LastMap.get(app))
    }

    @Test fun homeOpensTheLastMapAndTheDefaultWhenItIsGone() {
        runBlocking {
            val email = "h${System.nanoTime()}@test.example"
            Api.register(email, "secret1", "")
            Session.get(app).login(email, "secret1").getOrThrow()
        }
        val own = ownMap(app, "Межевой план", purple)
        val nav = rule.showApp("usermap/${own.id}", userMapRoute, Route("home") { _, _ -> HomeScreen() })
        assertTrue(rule.runFrames(20_000) { rule.mapView().share(purple) > 0.2 })
        rule.runOnIdle { nav.navigate("home") }
        assertTrue(rule.runFrames(20_000) { rule.shows("Межевой план") && rule.mapView().share(purple) > 0.2 })
        assertFalse(rule.shows("Назад"))
        rule.saveScreen("home-last-map")

        UserMaps.remove(app, own.id)
        rule.runOnIdle { nav.navigate("home") { popUpTo("home") { inclusive = true } } }
        assertTrue(rule.runFrames(20_000) { rule.mapView().share(BaseTileHost.IMAGERY) > 0.9 })
        assertFalse(rule.shows("Межевой план"))
        rule.saveScreen("home-default-map")
    }
}

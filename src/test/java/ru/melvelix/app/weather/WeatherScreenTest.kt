/*
 * Compose UI tests of the weather screen under Robolectric. A planted last-known fix sets the
 * phone's position, the screen is shown through the weather route, and each test waits for the
 * coordinates line before reading the "now" lines. Services are made to fail by pointing the proxy
 * or the direct endpoint at a port where nothing listens. This drives the fallbacks: a down proxy
 * falls back to the direct service, both down show the cached forecast marked stale, and with
 * nothing cached an error with a part for each source appears. The global addresses are restored
 * after each test.
 */
package ru.melvelix.app.weather

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.Route
import ru.melvelix.app.appRule
import ru.melvelix.app.navigation.WeatherDestination
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WeatherScreenTest {
    @get:Rule val rule = appRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val proxy = WeatherRepo.proxy
    private val endpoint = Weather.endpoint

    @After fun servicesBack() {
        WeatherRepo.proxy = proxy
        Weather.endpoint = endpoint
    }

    /** A URL on this machine where nothing listens. */
    private fun closedPort() = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }

    private fun standAt(lat: Double, lon: Double) {
        // Both location permissions are granted, so the screen does not ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    private fun show() = rule.showApp("weather", Route("weather") { nav, entry -> WeatherDestination(nav)(entry) })

    /**
     * Matches the text anywhere within a node and waits for up to 20 s, since the forecast is
     * loaded asynchronously.
     */
    private fun await(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 20_000)

    /** The "now" lines of the screen (feels-like, humidity, pressure, wind), the first with each word. */
    private fun nowLines() = listOf("ощущается", "влажность", "давление", "ветер ").map {
        // Joins all Text values of the first matching node into one string; the !! fails the test
        // if that node has no text.
        rule.onAllNodesWithText(it, substring = true)[0].fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)!!.joinToString()
    }

    @Test fun forecastFollowsThePhonesPosition() {
        standAt(55.7558, 37.6173)
        show()
        // Coordinates are rounded to two places with a decimal comma: 55.7558 becomes 55,76° and
        // 37.6173 becomes 37,62°.
        await("55,76° с. ш., 37,62° в. д.")
        val moscow = nowLines()
        rule.onNodeWithText("В поле", substring = true, ignoreCase = true).assertExists()
        rule.saveScreen("weather-moscow")

        standAt(30.04, 31.24)
        // Refreshing reads the position again, which has moved from Moscow to Cairo.
        rule.onNodeWithContentDescription("Обновить").performClick()
        await("30,04° с. ш., 31,24° в. д.")
        rule.saveScreen("weather-cairo")
        // Different now lines show that the forecast was fetched again for the new point.
        assertNotEquals(moscow, nowLines())
        rule.onNodeWithText("сервер КАРТОВЕДА", substring = true).assertDoesNotExist()
    }

    @Test fun proxyDownFallsBackToTheService() {
        WeatherRepo.proxy = closedPort() + "api/weather.php"
        standAt(59.94, 30.31)
        show()
        await("59,94° с. ш., 30,31° в. д.")
        // Called only for its checks: it fails if any of the four now lines is missing.
        nowLines()
        rule.onNodeWithText("сервер КАРТОВЕДА", substring = true).assertDoesNotExist()
    }

    @Test fun bothDownShowTheCachedForecastAsStale() {
        standAt(55.7558, 37.6173)
        show()
        await("55,76° с. ш.")
        val before = nowLines()
        // Both services go down only after a forecast has been fetched once in this test, so a
        // cached copy exists.
        WeatherRepo.proxy = closedPort()
        Weather.endpoint = closedPort()
        rule.onNodeWithContentDescription("Обновить").performClick()
        await("нет связи — показан прогноз, полученный ранее")
        rule.saveScreen("weather-stale")
        // The stale screen must show exactly the now lines of the forecast fetched before.
        assertEquals(before, nowLines())
    }

    @Test fun bothDownWithoutCacheShowTheError() {
        WeatherRepo.proxy = closedPort()
        Weather.endpoint = closedPort()
        standAt(55.7558, 37.6173)
        show()
        // With no forecast fetched earlier in this test, the screen shows the error text instead.
        await("сервер КАРТОВЕДА: ")
        rule.saveScreen("weather-error")
        rule.onNodeWithText("; напрямую: ", substring = true).assertExists()
        // No now line may appear next to the error.
        rule.onNodeWithText("ощущается", substring = true).assertDoesNotExist()
    }

    @Test fun withoutPermissionItAsksAndShowsTheLastPlace() {
        show()
        // No permission was granted in this test, so the screen has to request location on its
        // own.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // No fix: the default place (Moscow) with the note that the phone's point is missing.
        await("нет свежей точки телефона")
        // The default place is printed with the same coordinate format as a real fix.
        rule.onNodeWithText("55,76° с. ш., 37,62° в. д.").assertExists()
    }
}

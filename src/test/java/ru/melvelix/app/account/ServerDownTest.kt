/*
 * Points Api at a closed local port so every server call fails to connect, then opens each account
 * screen and waits for that screen's own error text. Before each test it logs out and swaps the
 * address. serverUp puts the saved address back so later tests reach the server again. Support is
 * checked only for text built into the screen.
 */
package ru.melvelix.app.account

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.Route
import ru.melvelix.app.appRule
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.Session
import ru.melvelix.app.navigation.NewsDestination
import ru.melvelix.app.navigation.PersonalDestination
import ru.melvelix.app.navigation.ProfileDestination
import ru.melvelix.app.navigation.ResourcesDestination
import ru.melvelix.app.navigation.SupportDestination
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp

/** With the app's server down, each account screen shows its own error (or its built-in text), not a crash. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServerDownTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    /**
     * Read at construction, before serverDown runs. JUnit 4 makes a new instance for each test
     * method, so this is the address in effect before each test changes it.
     */
    private val up = Api.base

    @Before fun serverDown() {
        Session.get(ApplicationProvider.getApplicationContext()).logout()
        // Port 0 lets the system pick a free port. use closes the socket at once, leaving a known
        // local port with nothing listening, so connections to it are refused.
        Api.base = "http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    }

    /**
     * Restoring the base address here keeps the changed address from leaking into other test
     * classes.
     */
    @After fun serverUp() { Api.base = up }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun signInShowsTheConnectionError() {
        rule.showApp("profile", Route("profile") { nav, e -> ProfileDestination(nav, e) })
        rule.onNodeWithText("Email или телефон").performTextInput("a@test.example")
        rule.onNodeWithText("Пароль").performTextInput("secret1")
        rule.onNodeWithText("Войти").performClick()
        // The login form's error contains the connection-failure text, which is matched as a
        // substring.
        waitFor("Failed to connect")
        rule.saveScreen("down-profile")
        assertFalse(Session.signedIn.value)
    }

    @Test
    fun personalDataShowsNoConnection() {
        rule.showApp("personal", Route("personal") { nav, e -> PersonalDestination(nav)(e) })
        // Signed out and unable to reach the server, the personal data screen shows its
        // no-connection message.
        waitFor("Нет связи с сервером")
        rule.saveScreen("down-personal")
    }

    @Test
    fun newsShowsItsLoadError() {
        rule.showApp("news", Route("news") { nav, e -> NewsDestination(nav)(e) })
        waitFor("Ошибка загрузки новостей")
    }

    @Test
    fun resourcesShowItsLoadError() {
        rule.showApp("resources", Route("resources") { nav, e -> ResourcesDestination(nav)(e) })
        waitFor("Ошибка загрузки ресурсов")
        rule.saveScreen("down-resources")
    }

    @Test
    fun supportKeepsItsBuiltInText() {
        rule.showApp("support", Route("support") { nav, e -> SupportDestination(nav)(e) })
        // Unlike the signed-in support test, which waits for text loaded from the server, this
        // checks only the text and number the screen has without loading.
        rule.onNodeWithText("ПОДДЕРЖАТЬ ПРОЕКТ").assertExists()
        rule.onNodeWithText("2200 0000 0000 0000").assertExists()
    }
}

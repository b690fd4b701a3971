/*
 * Drives the account screens in a Compose test host. showApp mounts a NavHost that starts at the
 * named route and holds the given Route entries. Each test then types, clicks and waits for text
 * that comes back from the server Api talks to. Session.signedIn is read from the Session type
 * itself, so sign-in state carries over between tests; each test starts by logging out. Screens
 * are saved with saveScreen once the state under test is reached, and session fields or the
 * current route are checked afterwards.
 */
package ru.melvelix.app.account

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.Route
import ru.melvelix.app.appRule
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.Session
import ru.melvelix.app.navigation.AboutDestination
import ru.melvelix.app.navigation.NewsDestination
import ru.melvelix.app.navigation.PersonalDestination
import ru.melvelix.app.navigation.ProfileDestination
import ru.melvelix.app.navigation.ResourcesDestination
import ru.melvelix.app.navigation.SupportDestination
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp

/** The account jobs, each through its Destination in a NavHost, against the app server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val session = Session.get(ApplicationProvider.getApplicationContext())

    /**
     * Without this logout, a login left over from an earlier test would replace the login form
     * that the profile tests expect.
     */
    @Before fun signedOut() = session.logout()

    /**
     * Waits up to 10 s for any node whose text contains text. Substring matching lets a line that
     * only includes the email or message still match. fetchSemanticsNodes on onAllNodes returns an
     * empty list while nothing matches, so the wait keeps polling.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** A fresh account on the stand-in server; returns its email. */
    private fun account(password: String = "secret1"): String {
        // nanoTime gives each call its own address, so a run does not reuse an account registered
        // earlier on the server.
        val email = "u${System.nanoTime()}@test.example"
        assertTrue(runBlocking { Api.register(email, password, "Пахом") }.ok)
        // The token from register is cleared, so the screen starts signed out and the test must
        // log in through the form or session.login.
        Api.token = null
        return email
    }

    @Test
    fun signInShowsAWrongPasswordThenOpensTheMenu() {
        val email = account()
        // The empty news route exists so the menu's Новости item has somewhere to navigate. nav is
        // kept so the route can be read at the end.
        val nav = rule.showApp("profile", Route("profile") { nav, e -> ProfileDestination(nav, e) }, Route("news") { _, _ -> })
        rule.onNodeWithText("Email или телефон").performTextInput(email)
        rule.onNodeWithText("Пароль").performTextInput("wrong!")
        rule.onNodeWithText("Войти").performClick()
        waitFor("Неверный email или пароль")
        rule.saveScreen("profile-wrong-password")
        assertFalse(Session.signedIn.value)

        // performTextReplacement swaps out the wrong password. performTextInput would append to
        // it.
        rule.onNodeWithText("Пароль").performTextReplacement("secret1")
        rule.onNodeWithText("Войти").performClick()
        waitFor("Личные данные")
        rule.saveScreen("profile-menu")
        assertTrue(Session.signedIn.value)
        // The nickname given at registration is what the session holds after login.
        assertEquals("Пахом", session.nickname)
        // The menu entry may lie below the visible part of the menu, so it is scrolled into view
        // before the click.
        rule.onNodeWithText("Новости").performScrollTo().performClick()
        // waitForIdle lets the navigation settle before currentDestination is read.
        rule.waitForIdle()
        assertEquals("news", nav.currentDestination?.route)
    }

    @Test
    fun signInElsewhereShowsTheMenuAndSignOutReturnsToTheLoginForm() {
        rule.showApp("profile", Route("profile") { nav, e -> ProfileDestination(nav, e) })
        rule.onNodeWithText("Забыли пароль?").assertExists()
        // Logging in through the session, not the form, shows that the screen follows
        // Session.signedIn and switches to the menu by itself.
        assertTrue(runBlocking { session.login(account(), "secret1") }.isSuccess)
        waitFor("Выйти из профиля")
        rule.onNodeWithText("Выйти из профиля").performScrollTo().performClick()
        waitFor("Забыли пароль?")
        rule.saveScreen("profile-signed-out")
        assertFalse(Session.signedIn.value)
        assertNull(Api.token)
        assertNull(session.nickname)
    }

    @Test
    fun personalDataShowsTheProfileAndChangesTheNickname() {
        val email = account()
        runBlocking { session.login(email, "secret1") }
        // PersonalDestination(nav) returns a value that is then invoked with the back-stack entry.
        rule.showApp("personal", Route("personal") { nav, e -> PersonalDestination(nav)(e) })
        waitFor(email)
        // A nickname made of one space is refused with the empty-nickname message.
        rule.onNodeWithText("Никнейм").performTextReplacement(" ")
        rule.onNodeWithText("Сохранить").performClick()
        waitFor("Никнейм не может быть пустым")
        rule.onNodeWithText("Никнейм").performTextReplacement("Землемер")
        rule.onNodeWithText("Сохранить").performClick()
        waitFor("Никнейм сохранён")
        rule.saveScreen("personal")
        assertEquals("Землемер", session.nickname)
        // Api.me reads the nickname back from the server, so this checks it was saved there and
        // not only in the session.
        assertEquals("Землемер", runBlocking { Api.me() }.nickname)
    }

    @Test
    fun newsListsTheServersNews() {
        rule.showApp("news", Route("news") { nav, e -> NewsDestination(nav)(e) })
        waitFor("Новые карты Шуберта")
        rule.onNodeWithText("Открыт раздел «Полезные ресурсы»").assertExists()
        rule.saveScreen("news")
    }

    @Test
    fun supportShowsTheServersText() {
        rule.showApp("support", Route("support") { nav, e -> SupportDestination(nav)(e) })
        waitFor("Банк-заглушка")
        rule.onNodeWithText("ПОМОЧЬ ПРОЕКТУ").assertExists()
        rule.onNodeWithText("0000 1111 2222 3333").assertExists()
        rule.saveScreen("support")
    }

    @Test
    fun resourcesListAndOpenTheirLinks() {
        rule.showApp("resources", Route("resources") { nav, e -> ResourcesDestination(nav)(e) })
        waitFor("Архивные фонды")
        rule.saveScreen("resources")
        rule.onNodeWithText("Справочник монет").performClick()
        // A resource click starts a view intent instead of navigating. Robolectric records the
        // intent on the activity shadow, and nextStartedActivity takes it from there.
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://coins.example/catalog", opened.dataString)
    }

    @Test
    fun aboutIsOpenWithoutSignIn() {
        // with(...) { invoke(e) } is the same call as AboutDestination(nav)(e), written as an
        // explicit invoke. It runs signed out, because of the logout before each test.
        rule.showApp("about", Route("about") { nav, e -> with(AboutDestination(nav)) { invoke(e) } })
        rule.onNodeWithText("О ПРИЛОЖЕНИИ").assertExists()
        rule.onNodeWithText("С благодарностью").assertExists()
        rule.saveScreen("about")
    }
}

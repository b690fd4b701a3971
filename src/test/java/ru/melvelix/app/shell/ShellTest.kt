/*
 * Exercises the app shell from MainActivity: the bottom bar's tabs, the sign-in gate on protected
 * tabs, the tools list with back navigation, and chat screens that hide the bar. The signIn
 * extension registers a new account through Api and writes the result into the shared Session on
 * the UI thread. Other test classes in this package reuse it. Each test waits on visible text
 * rather than on internal state. The @After step stops the chat client and clears session and chat
 * storage, so one test's account and messages never reach the next.
 */
package ru.melvelix.app.shell

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.MainActivity
import ru.melvelix.app.appRule
import ru.melvelix.app.chat.ChatClient
import ru.melvelix.app.chat.ChatPeer
import ru.melvelix.app.chat.ChatStatus
import ru.melvelix.app.chat.ChatStore
import ru.melvelix.app.chat.Outbox
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.DownloadedMap
import ru.melvelix.app.data.MapStore
import ru.melvelix.app.data.Session
import ru.melvelix.app.saveScreen
import ru.melvelix.app.shows

/** Signs a fresh account in, as Кабинет's form leaves the session. */
internal fun AndroidComposeTestRule<*, MainActivity>.signIn(session: Session) {
    // The address embeds System.nanoTime(), so each call registers a new account. runBlocking
    // makes the network call finish before the session is set.
    val r = runBlocking { Api.register("s${System.nanoTime()}@test.example", "secret1", "Пахом") }
    // Session is written on the UI thread, and waitForIdle then lets the composition recompose as
    // signed in before the test goes on.
    runOnUiThread { session.userId = r.user_id!!; session.nickname = r.nickname; session.token = r.token }
    waitForIdle()
}

/** The app from its start: MainActivity with AppRoot, the bottom bar, the gate and the tabs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellTest {
    @get:Rule val rule = appRule<MainActivity>()
    /**
     * Session.get on the application context; signIn and logout act on this object.
     */
    private val session = Session.get(ApplicationProvider.getApplicationContext())

    /** Signs out as the profile screen does, the chat reset with it. */
    @After fun signOut() { ChatClient.stop(); session.logout(); ChatClient.reset(); ChatStore.clearAll(); Outbox.clearAll() }

    private fun waitFor(text: String) = rule.waitUntil(15_000) { rule.shows(text) }
    /**
     * The first node carrying the label is clicked, since a label can also show elsewhere on
     * screen; waitForIdle lets the new tab compose.
     */
    private fun tab(label: String) { rule.onAllNodesWithText(label)[0].performClick(); rule.waitForIdle() }
    /**
     * Back goes through the activity's OnBackPressedDispatcher on the UI thread, so the app's back
     * handlers run as they would for the system back gesture.
     */
    private fun back() { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }

    @Test
    fun signedOutHomeAndProfileOpenAndAGatedTabLeadsToProfile() {
        // Captured before any interaction, so the image shows the signed-out start screen.
        rule.saveScreen("shell-home-signed-out")
        // The label doubles as the assertion message, so a failure names the missing tab.
        for (label in listOf("Главная", "Карты", "Приборы", "Чат", "Кабинет")) assertTrue(label, rule.shows(label))
        tab("Карты")
        // Opening Карты while signed out must show the gate instead of the maps screen.
        waitFor("НУЖЕН ВХОД")
        rule.saveScreen("shell-gate")
        // The gate's button must lead to the sign-in form, recognised by its "Пароль" field.
        rule.onNodeWithText("Войти или зарегистрироваться").performClick()
        waitFor("Пароль")
        tab("Главная")
        // Returning to Главная must leave neither the gate nor the form on screen.
        assertTrue(!rule.shows("НУЖЕН ВХОД") && !rule.shows("Пароль"))
    }

    @Test
    fun signedInEveryTabAndToolOpensAndBackReturns() {
        rule.signIn(session)
        // Each tab is confirmed by a text found on its own screen; Главная comes last so the loop
        // ends on the home screen.
        for ((label, text) in listOf("Карты" to "Поиск карты по названию", "Чат" to "Общий чат", "Кабинет" to "Личные данные",
            "Главная" to "Спутник")) { tab(label); waitFor(text) }
        tab("Приборы")
        // Each tool is opened from Приборы, checked by a text on its screen, then left with back.
        // The tool's label must show again, proving back returned to the list. Погода is
        // recognised by its "‹ назад" link.
        for ((tool, text) in listOf("APEX — детектор" to "APEX DSP", "АрхеоСкан" to "АРХЕО-СКАН", "Небосвод" to "НЕБОСВОД", "Погода" to "‹ назад")) {
            rule.onNodeWithText(tool).performClick()
            waitFor(text)
            back()
            waitFor(tool)
        }
        rule.saveScreen("shell-tools-signed-in")
    }

    @Test
    fun theBarHidesInARoomADmAndTheBoard() {
        rule.signIn(session)
        rule.waitUntil(15_000) { ChatClient.status == ChatStatus.ONLINE }
        // The peer writes a direct message to the signed-in user, so a conversation with Пётр
        // appears in the chat list.
        val peer = ChatPeer("Пётр").apply { write(session.userId, "Привет из шелла") }
        tab("Чат")
        // Three entry points are checked in turn: the general room, the DM with Пётр and the
        // board.
        for (open in listOf<() -> Unit>({ rule.onNodeWithText("Общий чат").performClick() },
            { rule.onNodeWithText("Пётр").performClick() }, { rule.onNodeWithContentDescription("Объявления").performClick() })) {
            // After each back, the chat list must show Пётр again before the next screen is
            // opened.
            waitFor("Пётр")
            open()
            // The bar counts as hidden once its "Кабинет" label is gone.
            rule.waitUntil(15_000) { !rule.shows("Кабинет") }

            back()
            waitFor("Кабинет")
        }
        peer.close()
    }

    @Test
    fun aMapReceivedInADmOpensItsOwnPage() {
        rule.signIn(session)
        rule.waitUntil(15_000) { ChatClient.status == ChatStatus.ONLINE }
        val name = "Трёхвёрстовка Калужской губернии 1850"
        // The shared item carries only map_id 102 and the title, as JSON.
        val peer = ChatPeer("Пётр").apply { share(session.userId, "map", buildJsonObject { put("map_id", 102); put("title", name) }) }
        tab("Чат")
        waitFor("Пётр")
        rule.onNodeWithText("Пётр").performClick()
        rule.waitUntil(15_000) { !rule.shows("Кабинет") }
        // The shared map shows in the conversation as "Карта: " plus its title; clicking it opens
        // that map's page.
        rule.onNodeWithText("Карта: $name").performClick()
        // Size, price and description are not in the shared payload, so the page must have loaded
        // them for map 102.
        waitFor("36 МБ · бесплатно")
        assertTrue(rule.shows(name) && rule.shows("Листы Калужской губернии с дорогами и урочищами."))
        rule.saveScreen("shell-dm-map")
        rule.onNodeWithText("Скачать карту").performClick()
        waitFor("Загружено")
        // The download is recorded last in MapStore with the id, title and 36, the size the page
        // showed in MB.
        assertEquals(DownloadedMap(102, name, 36), MapStore.downloaded(rule.activity).last())
        peer.close()
    }
}

/*
 * Drives the whole app under Robolectric to file a complaint twice: once on a chat message from
 * its menu and once on someone else's ad from the board. Each test signs a fresh account in
 * through the shared signIn helper and reaches its target. It then types a reason into the report
 * dialog, captures that dialog as an image, sends it and waits for the confirmation. The message
 * comes from a ChatPeer held in a field, so the @After step can close it. That step also stops the
 * chat client and empties the session, chat store and outbox, because these singletons outlive a
 * test in Robolectric's single process.
 */
package ru.melvelix.app.shell

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.melvelix.app.MainActivity
import ru.melvelix.app.appRule
import ru.melvelix.app.chat.ChatClient
import ru.melvelix.app.chat.ChatPeer
import ru.melvelix.app.chat.ChatStatus
import ru.melvelix.app.chat.ChatStore
import ru.melvelix.app.chat.Outbox
import ru.melvelix.app.data.Session
import ru.melvelix.app.saveScreen
import ru.melvelix.app.shows
import ru.melvelix.stubs.ChatServer

/** Reports on a message and on an ad, from the app's start on a common phone's screen (wider than 320 dp). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ReportTest {
    @get:Rule val rule = appRule<MainActivity>()
    private val session = Session.get(ApplicationProvider.getApplicationContext())
    /**
     * Only the message test creates a peer, so this stays null in the ad test and the cleanup
     * skips it.
     */
    private var peer: ChatPeer? = null

    /**
     * Runs after every test, even a failing one, so the next test starts signed out, with no live
     * chat connection and no stored messages or queued outgoing ones.
     */
    @After fun signOut() { peer?.close(); ChatClient.stop(); session.logout(); ChatClient.reset(); ChatStore.clearAll(); Outbox.clearAll() }

    /**
     * waitUntil polls the predicate for up to 15 s and throws on timeout, which fails the test at
     * the step that stalled.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) { rule.shows(text) }

    /** Signs in and opens the chat tab. */
    private fun signInToChat() {
        rule.signIn(session)
        // The label can match more than one node, so the first match is clicked rather than
        // asserting a single one.
        rule.onAllNodesWithText("Чат")[0].performClick()
        waitFor("Общий чат")
    }

    /** Types [reason] into the open report dialog, saves its PNG as [name] and sends it. */
    private fun report(reason: String, name: String) {
        // The reason field is found as the editable node whose text contains "Причина", matched as
        // a substring.
        rule.onNode(hasSetTextAction() and hasText("Причина", substring = true)).performTextInput(reason)
        // The report dialog has its own window, so the PNG is taken from the last shown dialog's
        // decor view and not from the activity's content.
        rule.saveScreen(name, ShadowDialog.getShownDialogs().last().window!!.decorView)
        rule.onNodeWithText("Отправить").performClick()
    }

    @Test
    fun aMessageIsReportedFromItsMenu() {
        signInToChat()
        // The client must reach ONLINE before the peer joins and speaks in the room.
        rule.waitUntil(15_000) { ChatClient.status == ChatStatus.ONLINE }
        peer = ChatPeer("Пётр")
        rule.onNodeWithText("Общий чат").performClick()
        // The room's presence line must count the peer before the peer writes.
        waitFor("в сети: 1")
        // The peer posts into the room keyed "general", which the app lists as "Общий чат".
        peer!!.say("general", "Клад под дубом")
        waitFor("Клад под дубом")
        // Clicking the message opens its menu, where the report entry is.
        rule.onNodeWithText("Клад под дубом").performClick()
        rule.onNodeWithText("Пожаловаться").performClick()
        report("спам", "report-message")
        waitFor("Жалоба отправлена модераторам")
        // Each recorded report is a triple: the second part names the target and starts with
        // "message:" for a chat message, and the third is the typed reason.
        assertTrue(ChatServer.reports.any { it.second.startsWith("message:") && it.third == "спам" })
    }

    @Test
    fun someoneElsesAdIsReported() {
        signInToChat()
        // The board is reached from the chat screen through the control described as "Объявления".
        rule.onNodeWithContentDescription("Объявления").performClick()
        waitFor("Пинпоинтер")
        // The board is a lazy list, so the row is off-screen and uncomposed until the container
        // that supports scroll-to-index is scrolled to it; only then can the click below find it.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Лопата штыковая", substring = true))
        rule.onNodeWithText("Лопата штыковая", substring = true).performClick()
        waitFor("Пожаловаться")
        // The ad page can be taller than the screen, so the report button is scrolled into view
        // before the click.
        rule.onNodeWithText("Пожаловаться").performScrollTo().performClick()
        report("Чужие фото", "report-ad")
        waitFor("Жалоба отправлена")
    }
}

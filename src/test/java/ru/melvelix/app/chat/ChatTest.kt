/*
 * Robolectric UI tests of the chat screens. Each test signs in an account through the app's
 * Session and usually makes a ChatPeer as the other side. It starts ChatClient and ChatStore as
 * the activity does, then shows the chat Destinations in a NavHost and checks text, content
 * descriptions, the link status and the frames the peer receives. The order account, peer, link,
 * chat is kept in most tests so the peer's earlier messages are on the server before the app
 * connects. signOut stops the link and clears the client, store and outbox so that no test sees
 * another's state.
 */
package ru.melvelix.app.chat

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.put
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.melvelix.app.Route
import ru.melvelix.app.appRule
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.Session
import ru.melvelix.app.navigation.ChatDestination
import ru.melvelix.app.navigation.ConversationDestination
import ru.melvelix.app.navigation.DmConversationDestination
import ru.melvelix.app.runFrames
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp
import ru.melvelix.stubs.ChatServer

/** The chat jobs through their Destinations, one user in the app and one on a plain client of the chat stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    /**
     * account writes the signed-in user into this, and signOut logs it out.
     */
    private val session = Session.get(ApplicationProvider.getApplicationContext())
    /**
     * Stays null in tests that need no second user; signOut closes it only when it is set.
     */
    private var peer: ChatPeer? = null

    /** Signs a fresh account in as the profile screen does; returns its id. */
    private fun account(nick: String, rules: Boolean = true, role: String = "user"): Int {
        // A unique address gives each test a fresh account.
        val r = runBlocking { Api.register("a${System.nanoTime()}@test.example", "secret1", nick) }
        // The first test expects the link to come online once these values are set after it
        // started.
        session.userId = r.user_id!!; session.nickname = r.nickname; session.token = r.token
        // The server-side user record is set directly, so a test can start with the rules
        // unaccepted or as a moderator.
        ChatServer.user(r.user_id!!).apply { rulesAccepted = rules; this.role = role }
        return r.user_id!!
    }

    /** Starts the chat link as MainActivity does (onCreate, then onStart), and waits for it to come up before a screen is shown. */
    private fun link() {
        // init, startListening and then start, in the same order as the activity's onCreate and
        // onStart.
        ChatClient.init(rule.activity); ChatStore.startListening(); ChatClient.start()
        // NEED_LOGIN also counts as up, because with no account the link stops there; the wait
        // lasts up to 20 seconds.
        assertTrue(rule.runFrames(20_000) { ChatClient.status == ChatStatus.ONLINE || ChatClient.status == ChatStatus.NEED_LOGIN })
    }

    @After fun signOut() {
        // The peer and the link are closed before logout, then the client, store and outbox are
        // emptied for the next test.
        peer?.close(); ChatClient.stop(); session.logout(); ChatClient.reset(); ChatStore.clearAll(); Outbox.clearAll()
    }

    /**
     * profile, board and chat/settings are empty routes so the screens can navigate there. The
     * controller is returned so a test can check the current route.
     */
    private fun chat(start: String): NavHostController = rule.showApp(start,
        Route("chat") { nav, e -> ChatDestination(nav) { nav.navigate(it) }(e) },
        Route("chat/room/{id}?title={title}", listOf(navArgument("id") {}, navArgument("title") { defaultValue = "" })) { nav, e ->
            ConversationDestination(nav) {}(e)
        },
        Route("chat/dm/{uid}", listOf(navArgument("uid") { type = NavType.IntType })) { nav, e -> DmConversationDestination(nav) {}(e) },
        Route("profile") { _, _ -> }, Route("board") { _, _ -> }, Route("chat/settings") { _, _ -> },
    )

    /**
     * Matches the whole node text only.
     */
    private fun exact(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun see(text: String, exactly: Boolean = false) {
        // The substring match is the default because rows join the text with a sender or status.
        // The failure message carries the link status.
        val ok = rule.runFrames(20_000) { if (exactly) exact(text) else rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertTrue("shows $text (link ${ChatClient.status})", ok)
    }
    private fun type(text: String) {
        // The screen is expected to have a single text field; the send button is found by its
        // content description.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Отправить").performClick()
    }

    @Test
    fun theLinkComesUpAfterSignIn() {
        link()
        chat("chat")
        // With no account yet, the chat home asks the user to sign in.
        see("Войдите в Кабинете")
        rule.saveScreen("chat-need-login")
        account("Пахом")
        see("в сети · Пахом")
        assertEquals(ChatStatus.ONLINE, ChatClient.status)
        see("Общий чат")
        rule.saveScreen("chat-online")
    }

    @Test
    fun theHomeListShowsRoomsAndDirectMessagesWithUnreadCounts() {
        val me = account("Пахом")
        // Two direct messages and one room message are sent before the app links, so they arrive
        // as history and unread.
        peer = ChatPeer("Пётр").apply { write(me, "Есть монета"); write(me, "Какого года?"); say("finds", "Нашёл пуговицу") }
        link()
        chat("chat")
        see("Какого года?")
        see("Пётр: Нашёл пуговицу")
        // "2" is the unread count of the two direct messages.
        assertTrue(exact("2") && exact("Общий чат"))
        rule.saveScreen("chat-home")
        // Reading the direct messages takes their two off the unread total.
        val before = ChatClient.unreadTotal
        // Opening the direct chat reads it.
        rule.onNodeWithText("Какого года?").performClick()
        assertTrue(rule.runFrames(20_000) { ChatClient.unreadTotal == before - 2 })
    }

    @Test
    fun aBanFromAModeratorShowsOnTheHomeList() {
        val me = account("Пахом")
        // The peer is made a moderator on the server after it has registered.
        peer = ChatPeer("Модератор").also { ChatServer.user(it.id).role = "moderator" }
        link()
        chat("chat")
        see("в сети · Пахом")
        // A 24-hour ban with a reason turns the link's status to BANNED.
        peer!!.ask("mod.ban") { put("user_id", me); put("hours", 24); put("reason", "спам") }
        see("Доступ к чату ограничен до ")
        see("Причина: спам")
        assertEquals(ChatStatus.BANNED, ChatClient.status)
        rule.saveScreen("chat-banned")
    }

    @Test
    fun aRoomShowsItsHistoryAndPagesBack() {
        account("Пахом")
        // Sixty messages, so the first page loaded does not reach the oldest.
        peer = ChatPeer("Пётр").apply { (1..60).forEach { say("finds", "находка $it") } }
        link()
        chat("chat/room/finds?title=Находки")
        see("находка 60", exactly = true)
        // The peer sent without joining, so only the app's user is counted.
        see("в сети: 1")
        // An exact match, so "находка 10" to "находка 19" do not count as message 1.
        assertTrue(!exact("находка 1"))
        rule.saveScreen("chat-room")
        // At the oldest message loaded the feed asks for the page before it; scrolling on finds its first message.
        assertTrue(rule.runFrames(20_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText("находка 1")) }.isSuccess })
        see("находка 1", exactly = true)
    }

    @Test
    fun aMessageGoesOutAndTheOtherUsersReplyComesIn() {
        account("Пахом")
        // Joining makes the peer a member, so the count reaches 2 and it receives room messages.
        peer = ChatPeer("Пётр").apply { join("general") }
        link()
        chat("chat/room/general?title=Общий чат")
        see("в сети: 2")
        type("Кто идёт в субботу?")
        // The reply waits until the peer has the app's message, which keeps the two in order.
        peer!!.await("message") { it.obj("message")?.str("text") == "Кто идёт в субботу?" }
        peer!!.say("general", "Я иду, Пахом")
        see("Я иду, Пахом")
        rule.saveScreen("chat-room-reply")
    }

    @Test
    fun aDirectMessageIsMarkedDeliveredThenRead() {
        val me = account("Пахом")
        peer = ChatPeer("Пётр")
        link()
        // The peer's id fills the uid argument.
        chat("chat/dm/${peer!!.id}")
        see("Пётр")
        type("Продашь металлоискатель?")
        // The id of the delivered message becomes the peer's last_id for the read receipt.
        val m = peer!!.await("message").obj("message")!!
        assertTrue(rule.runFrames(20_000) { rule.onAllNodesWithContentDescription("доставлено").fetchSemanticsNodes().isNotEmpty() })
        // Marks the direct chat read up to that message.
        peer!!.ask("read") { put("with", me); put("last_id", m.long("id")) }
        assertTrue(rule.runFrames(20_000) { rule.onAllNodesWithContentDescription("прочитано").fetchSemanticsNodes().isNotEmpty() })
        rule.saveScreen("chat-dm-read")
    }

    @Test
    fun aModeratorReactsCopiesPinsAndDeletes() {
        // The app's user takes the moderator role, and the pin and delete steps run under it.
        account("Пахом", role = "moderator")
        peer = ChatPeer("Пётр")
        link()
        chat("chat/room/general?title=Общий чат")
        see("в сети: 1")
        peer!!.say("general", "Клад под дубом")
        see("Клад под дубом")
        fun menu(item: String) {
            // Once pinned, the text shows twice, so the menu is opened from the last match.
            rule.onAllNodesWithText("Клад под дубом").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
            rule.onNodeWithText(item).performClick()
        }
        menu("👍")
        // The reaction reaches the peer with one entry under that emoji.
        assertEquals(1, peer!!.await("reactions").obj("reactions")!!.arr("👍").size)
        menu("Копировать")
        val clip = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Клад под дубом", clip.primaryClip!!.getItemAt(0).text.toString())
        menu("Закрепить")
        assertEquals("Клад под дубом", peer!!.await("pinned").obj("message")!!.str("text"))
        // The pinned strip above the feed shows it too.
        assertTrue(rule.runFrames(20_000) { rule.onAllNodesWithText("Клад под дубом").fetchSemanticsNodes().size == 2 })
        rule.saveScreen("chat-pinned")
        // The menu item opens a confirmation whose button has the same text.
        menu("Удалить")
        rule.onNodeWithText("Удалить").performClick()
        peer!!.await("deleted")
        // Neither the pinned strip nor the feed still shows the text.
        assertTrue(rule.runFrames(20_000) { !exact("Клад под дубом") })
    }

    @Test
    fun theUserSheetBlocksAndOpensADirectMessage() {
        val me = account("Пахом")
        peer = ChatPeer("Фёдор")
        link()
        val nav = chat("chat/room/general?title=Общий чат")
        see("в сети: 1")
        peer!!.say("general", "Кто со мной?")
        see("Кто со мной?")
        // Tapping the sender's name opens the user sheet.
        rule.onNodeWithText("Фёдор").performClick()
        see("Заблокировать")
        // The sheet is a dialog with its own window, so that window is captured.
        rule.saveScreen("chat-user-sheet", ShadowDialog.getLatestDialog().window!!.decorView)
        rule.onNodeWithText("Заблокировать").performClick()
        see("Разблокировать")
        // Once blocked, the peer's direct message is refused with code "blocked".
        assertEquals("blocked", peer!!.write(me, "Ответь!").str("code"))
        rule.onNodeWithText("Написать сообщение").performClick()
        assertTrue(rule.runFrames(10_000) { nav.currentDestination?.route == "chat/dm/{uid}" })
    }

    @Test
    fun theRulesAreAcceptedBeforeTheFirstSend() {
        // The rules are left unaccepted, so the first send asks for them.
        account("Пахом", rules = false)
        peer = ChatPeer("Пётр").apply { join("general") }
        link()
        chat("chat/room/general?title=Общий чат")
        see("в сети: 2")
        type("Первое сообщение")
        see("Принимаю")
        rule.saveScreen("chat-rules", ShadowDialog.getLatestDialog().window!!.decorView)
        rule.onNodeWithText("Принимаю").performClick()
        // The message reaches the peer only after the rules are accepted.
        peer!!.await("message") { it.obj("message")?.str("text") == "Первое сообщение" }
        assertTrue(ChatClient.rulesAccepted)
    }

    @Test
    fun aServerThatNeverSaysHelloIsLeftAndTheLinkIsTriedAgain() {
        account("Пахом")
        // The upgrade succeeds but this server never sends hello; onClosing answers a close so the
        // client's close completes.
        val silent = MockWebServer().apply {
            enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
            }))
            start()
        }
        val real = ChatConfig.WS_URL
        // Turns the http scheme into ws for the socket URL.
        ChatConfig.WS_URL = silent.url("/ws").toString().replace("http", "ws")
        // finally puts the real URL back and shuts the server down even if an assertion fails.
        try {
            ChatClient.init(rule.activity); ChatStore.startListening(); ChatClient.start()
            // One request shows the client connected to this server.
            assertTrue(rule.runFrames(10_000) { silent.requestCount == 1 })
            // The real URL is restored before the hello wait runs out, so the retry reaches the
            // working server.
            ChatConfig.WS_URL = real
            // After 15 s without hello the link drops that socket and connects again.
            assertTrue(rule.runFrames(30_000) { ChatClient.status == ChatStatus.ONLINE })
        } finally { ChatConfig.WS_URL = real; silent.shutdown() }
    }

    @Test
    fun sendsMadeOfflineGoOutWhenTheLinkReturns() {
        account("Пахом")
        peer = ChatPeer("Пётр").apply { join("general") }
        link()
        chat("chat/room/general?title=Общий чат")
        see("в сети: 2")
        // Stopping the link stands for the network going away; the screen then shows that it is
        // waiting.
        ChatClient.stop()
        see("ожидание сети")
        type("Пока без сети")
        // The unsent message carries the pending mark.
        assertTrue(rule.runFrames(10_000) { rule.onAllNodesWithContentDescription("ждёт отправки").fetchSemanticsNodes().isNotEmpty() })
        rule.saveScreen("chat-offline-queue")
        // On restart the queued message goes out and reaches the peer.
        ChatClient.start()
        peer!!.await("message") { it.obj("message")?.str("text") == "Пока без сети" }
        assertTrue(rule.runFrames(20_000) { rule.onAllNodesWithContentDescription("ждёт отправки").fetchSemanticsNodes().isEmpty() })
    }
}

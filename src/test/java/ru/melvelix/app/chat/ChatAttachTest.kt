/*
 * Covers chat attachments and related screens in a navigation host under Robolectric. The tests
 * send photos, videos, files, tracks, maps and points to a peer, open received files and photos,
 * change who may write, clear local history and handle moderation reports. Each test signs in a
 * new account through account(), which sets that user's flags on ChatServer and waits for the chat
 * link to come online. Each test also creates ChatPeer connections that await what arrives. System
 * pickers are answered with FileProvider URIs registered on the shadow resolver. The @After hook
 * closes the peers, turns the file server back on and resets the client, session and local stores.
 */
package ru.melvelix.app.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.geometry.Offset
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.melvelix.app.Route
import ru.melvelix.app.appRule
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.MapFocus
import ru.melvelix.app.data.MapStore
import ru.melvelix.app.data.Markers
import ru.melvelix.app.data.TrackFocus
import ru.melvelix.app.data.TrackPoint
import ru.melvelix.app.data.Tracks
import ru.melvelix.app.navigation.ChatSettingsDestination
import ru.melvelix.app.navigation.ConversationDestination
import ru.melvelix.app.navigation.DmConversationDestination
import ru.melvelix.app.navigation.ModerationDestination
import ru.melvelix.app.navigation.Tab
import ru.melvelix.app.runFrames
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp
import ru.melvelix.stubs.ChatServer

/** The chat's attachments, received content, settings and moderation, through their Destinations, with a peer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatAttachTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * One Session instance is shared by account() and the teardown.
     */
    private val session = ru.melvelix.app.data.Session.get(ctx)
    /**
     * Every peer created is listed here so that signOut can close them all.
     */
    private val peers = ArrayList<ChatPeer>()
    /**
     * This list collects the routes that the destinations ask to switch tabs to, for the point
     * test to check.
     */
    private val tabs = ArrayList<String>()

    @Before fun types() {
        // The shadow MimeTypeMap is given these extension-to-type mappings, so that picked
        // documents can be typed by file name.
        listOf("png" to "image/png", "mp4" to "video/mp4", "txt" to "text/plain")
            .forEach { (e, t) -> shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(e, t) }
    }

    @After fun signOut() {
        // filesDown is a static flag on ChatServer and is reset so that a file-server outage
        // cannot carry into the next test.
        peers.forEach { it.close() }; ChatServer.filesDown = false
        ChatClient.stop(); session.logout(); ChatClient.reset(); ChatStore.clearAll(); Outbox.clearAll()
    }

    /** Signs a fresh account in and starts the chat link as MainActivity does; returns its id. */
    private fun account(nick: String, rules: Boolean = true, role: String = "user"): Int {
        val r = runBlocking { Api.register("a${System.nanoTime()}@test.example", "secret1", nick) }
        // The registration reply is copied straight into the session, with no separate login.
        session.userId = r.user_id!!; session.nickname = r.nickname; session.token = r.token
        // The rules flag and role are set on the server before the link starts, so the first
        // connection already carries them.
        ChatServer.user(r.user_id!!).apply { rulesAccepted = rules; this.role = role }
        ChatClient.init(rule.activity); ChatStore.startListening(); ChatClient.start()
        // Online before a screen is shown, as ChatTest's link() waits.
        assertTrue(rule.runFrames(20_000) { ChatClient.status == ChatStatus.ONLINE })
        return r.user_id!!
    }

    private fun peer(nick: String) = ChatPeer(nick).also { peers.add(it) }

    /**
     * The map route composes nothing and exists only so that navigation from a point or map bubble
     * has a target.
     */
    private fun chat(start: String): NavHostController = rule.showApp(start,
            Route("chat/room/{id}?title={title}", listOf(navArgument("id") {}, navArgument("title") { defaultValue = "" })) { nav, e ->
                ConversationDestination(nav) { tabs.add(it) }(e)
            },
            Route("chat/dm/{uid}", listOf(navArgument("uid") { type = NavType.IntType })) { nav, e -> DmConversationDestination(nav) { tabs.add(it) }(e) },
            Route("chat/settings") { nav, e -> ChatSettingsDestination(nav)(e) },
            Route("chat/mod") { nav, e -> ModerationDestination(nav)(e) },
            Route("map/{id}") { _, _ -> },
        )

    /**
     * navigate must run on the UI thread, and waiting for idle lets the new screen compose before
     * the next step.
     */
    private fun NavHostController.go(route: String) { rule.runOnUiThread { navigate(route) }; rule.waitForIdle() }

    private fun see(text: String) =
        assertTrue("shows $text", rule.runFrames(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() })

    /** Picks [uri] in the system picker that [option] of the attach sheet opens. */
    private fun attach(option: String, uri: Uri) {
        rule.onNodeWithContentDescription("Прикрепить").performClick()
        rule.onNodeWithText(option).performClick()
        rule.waitForIdle()
        // The chosen option must have started a picker for a result, and it is answered with
        // RESULT_OK and the document's URI.
        val asked = shadowOf(rule.activity).nextStartedActivityForResult.intent
        shadowOf(rule.activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    /** A document the picker hands out, over filesDir/[name]. */
    private fun doc(name: String, bytes: ByteArray): Uri {
        val f = File(ctx.filesDir, name).apply { writeBytes(bytes) }
        // The authority must be the package's FileProvider for getUriForFile to map filesDir, and
        // the stream supplier lets the shadow resolver serve reads of the URI.
        return FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
            .also { shadowOf(ctx.contentResolver).registerInputStreamSupplier(it) { f.inputStream() } }
    }

    private fun png(w: Int, h: Int): ByteArray {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The image is red with a yellow disc of radius h/3 at its centre. For 200×150, the radius
        // is 50 and the disc fills π·2500 ≈ 7854 of 30 000 pixels, about 26 %.
        Canvas(bmp).apply { drawColor(Color.rgb(200, 40, 30)); drawCircle(w / 2f, h / 2f, h / 3f, android.graphics.Paint().apply { color = Color.YELLOW }) }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** Share of the shown dialog's pixels that are yellow. */
    private fun yellow(): Double {
        // The result is 0 until a dialog is showing and its decor view has been laid out with a
        // width.
        val v = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.takeIf { it.width > 0 } ?: return 0.0
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        val px = IntArray(v.width * v.height).also { bmp.getPixels(it, 0, v.width, 0, 0, v.width, v.height) }
        // Only pixels that are exactly yellow are counted, so the disc's blended edges fall
        // outside the share.
        return px.count { it == Color.YELLOW }.toDouble() / px.size
    }

    /** The [n]th file sent to this peer, once the app's upload and send (which finish on the main thread) are done. */
    private fun ChatPeer.file(n: Int): JsonObject {
        // The wait lasts until the local conversation has at least n file messages; waitForIdle
        // inside the lambda runs the main-thread work that finishes the send.
        assertTrue(rule.runFrames(20_000) { rule.waitForIdle(); ChatStore.conv(dmKey(id)).messages.count { it.kind == "file" } >= n })
        // The payload is then read from the peer's next message whose kind is file.
        return await("message") { it.obj("message")?.str("kind") == "file" }.obj("message")!!.obj("payload")!!
    }

    @Test
    fun aPhotoAVideoAndAFileArriveForTheOtherUser() {
        account("Пахом")
        val p = peer("Пётр")
        chat("chat/dm/${p.id}")
        see("Пётр")
        // A 3000×1000 PNG is picked as a photo.
        attach("Фото или видео", doc("find.png", png(3000, 1000)))
        val photo = p.file(1)
        // The photo goes out renamed to .jpg with a JPEG type.
        assertEquals("find.jpg" to "image/jpeg", photo.str("name") to photo.str("mime"))
        // The photo is flagged as an image and is 2048 pixels wide after sending.
        assertEquals(true to 2048, photo.bool("image") to photo.int("w"))
        attach("Фото или видео", doc("clip.mp4", ByteArray(40_000) { it.toByte() }))
        val video = p.file(2)
        // The 40 000-byte video goes out under its own name and type, is not flagged as an image,
        // and keeps its full size.
        assertEquals(listOf("clip.mp4", "video/mp4", "false", "40000"),
            listOf(video.str("name"), video.str("mime"), video.bool("image").toString(), video.long("size").toString()))
        attach("Файл", doc("notes.txt", "Копать у старой мельницы".toByteArray()))
        assertEquals("notes.txt", p.file(3).str("name"))
        see("notes.txt")
        rule.saveScreen("chat-sent-files")
    }

    @Test
    fun aTrackAMapAndAPointFromTheViewerArrive() {
        account("Пахом")
        val p = peer("Пётр")
        // The track has 30 points, each 0.001° further north and east and one second apart.
        Tracks.save(ctx, "У реки", (0 until 30).map { TrackPoint(55.0 + it * 0.001, 37.0 + it * 0.001, null, it * 1000L) }, 0, 30)
        // A map file for id 7 is written and marked as downloaded, so the attach sheet can offer
        // it by its title.
        MapStore.file(ctx, 7).apply { parentFile!!.mkdirs(); writeText("карта") }
        MapStore.markDownloaded(ctx, 7, "Тульская губерния 1850", 12)
        val nav = chat("chat/dm/${p.id}")
        see("Пётр")
        rule.onNodeWithContentDescription("Прикрепить").performClick()
        rule.onNodeWithText("Трек").performClick()
        rule.onNodeWithText("У реки").performClick()
        val track = p.await("message") { it.obj("message")?.str("kind") == "track" }.obj("message")!!
        assertEquals("У реки", track.obj("payload")!!.str("name"))
        // The sent track may have fewer points than were saved, but it keeps between 2 and 30.
        assertTrue(track.obj("payload")!!.arr("points").size in 2..30)
        rule.onNodeWithContentDescription("Прикрепить").performClick()
        rule.onNodeWithText("Карта").performClick()
        rule.onNodeWithText("Тульская губерния 1850").performClick()
        assertEquals(7, p.await("message") { it.obj("message")?.str("kind") == "map" }.obj("message")!!.obj("payload")!!.int("map_id"))
        // The viewer's «В чат» leaves the point for the next conversation opened.
        ChatShare.pendingPoint = 54.2 to 37.6
        // Reopening the same DM lets the screen take up the pending point and offer to send it.
        nav.go("chat/dm/${p.id}")
        see("Отправка точки")
        rule.onNodeWithText("Отправить").performClick()
        val point = p.await("message") { it.obj("message")?.str("kind") == "point" }.obj("message")!!.obj("payload")!!
        assertEquals(54.2 to 37.6, point.dbl("lat") to point.dbl("lon"))
        // The point bubble shows its coordinates with five decimals.
        see("54.20000, 37.60000")
        rule.saveScreen("chat-sent-track-map-point")
    }

    @Test
    fun aTrackPickedBeforeTheRulesGoesOutOnceTheyAreAccepted() {
        // Without accepted rules, a send first brings up the rules prompt.
        account("Пахом", rules = false)
        val p = peer("Пётр")
        Tracks.save(ctx, "Овраг", listOf(TrackPoint(55.0, 37.0, null, 0), TrackPoint(55.01, 37.01, null, 1000)), 0, 1)
        chat("chat/dm/${p.id}")
        see("Пётр")
        rule.onNodeWithContentDescription("Прикрепить").performClick()
        rule.onNodeWithText("Трек").performClick()
        rule.onNodeWithText("Овраг").performClick()
        // Accepting the rules sends the track that was picked before.
        rule.onNodeWithText("Принимаю").performClick()
        assertEquals("Овраг", p.await("message") { it.obj("message")?.str("kind") == "track" }.obj("message")!!.obj("payload")!!.str("name"))
    }

    @Test
    fun aFilePickedBeforeTheRulesGoesOutOnceWithTheDraftAsItsCaption() {
        account("Пахом", rules = false)
        val p = peer("Пётр")
        chat("chat/dm/${p.id}")
        see("Пётр")
        rule.onNode(hasSetTextAction()).performTextInput("Вот план")
        attach("Файл", doc("plan.txt", "план".toByteArray()))
        rule.onNodeWithText("Принимаю").performClick()
        assertEquals("plan.txt", p.file(1).str("name"))
        // Only one message exists, a file whose text is the draft, so the draft did not go out on
        // its own.
        assertEquals(listOf("file" to "Вот план"), ChatStore.conv(dmKey(p.id)).messages.map { it.kind to it.text })
    }

    @Test
    fun aReceivedFileOpensAndAPhotoShowsFullScreen() {
        val me = account("Пахом")
        val p = peer("Пётр")
        val text = "Список находок: пуговица, монета".toByteArray()
        // The peer uploads the file first, then shares a file message that points at the upload's
        // id.
        val f = p.upload("finds.txt", "text/plain", text)
        p.share(me, "file", buildJsonObject { put("file_id", f.str("id")); put("name", "finds.txt"); put("mime", "text/plain"); put("size", text.size) })
        val img = p.upload("coin.png", "image/png", png(200, 150))
        p.share(me, "file", buildJsonObject { put("file_id", img.str("id")); put("name", "coin.png"); put("mime", "image/png"); put("size", 1); put("image", true) })
        chat("chat/dm/${p.id}")
        see("finds.txt")
        rule.onNodeWithText("finds.txt", substring = true).performClick()
        // Downloaded with the chat token, then handed to another app through the FileProvider.
        assertTrue(rule.runFrames(20_000) { rule.waitForIdle(); shadowOf(rule.activity).peekNextStartedActivity() != null })
        val chooser = shadowOf(rule.activity).nextStartedActivity
        // The started intent is a chooser wrapping the view intent, which is read from
        // EXTRA_INTENT.
        @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The file is handed out through the app's FileProvider with its text type.
        assertEquals("ru.melvelix.app.fileprovider" to "text/plain", view.data!!.authority to view.type)
        // The local copy saved under the file id holds the same bytes the peer uploaded.
        assertEquals(String(text), String(ChatFiles.localFile(ctx, f.str("id")!!, "finds.txt").readBytes()))
        rule.onNodeWithText("coin.png", substring = true).performClick()
        // Full screen, the photo fetched with the chat token spans the width: its yellow disc is about an eighth of it.
        assertTrue(rule.runFrames(20_000) { rule.waitForIdle(); yellow() in 0.05..0.3 })
        rule.saveScreen("chat-photo", ShadowDialog.getLatestDialog().window!!.decorView)
        // Each finger starts 20 px from the centre and moves out to 120 px, which spreads them
        // apart.
        rule.onNodeWithContentDescription("coin.png").performTouchInput { pinch(center - Offset(20f, 0f), center - Offset(120f, 0f), center + Offset(20f, 0f), center + Offset(120f, 0f)) }
        // Spread fingers zoom it in until the disc fills the screen.
        assertTrue(rule.runFrames(5_000) { rule.waitForIdle(); yellow() > 0.9 })
        rule.saveScreen("chat-photo-zoomed", ShadowDialog.getLatestDialog().window!!.decorView)
    }

    @Test
    fun aReceivedPointShowsOnTheMapAndIsSavedAsAMarkerAndATrackIsSaved() {
        val me = account("Пахом")
        val p = peer("Пётр")
        p.share(me, "point", buildJsonObject { put("lat", 54.19); put("lon", 37.61); put("label", "Брод") })
        p.share(me, "track", buildJsonObject {
            // The track has five points stepping 0.01° north, with longitude alternating between
            // 37.0 and 37.01.
            put("name", "Тропа"); putJsonArray("points") { for (i in 0..4) addJsonArray { add(55.0 + i * 0.01); add(37.0 + i % 2 * 0.01) } }
        })
        chat("chat/dm/${p.id}")
        see("Брод")
        rule.saveScreen("chat-received-point-track")
        rule.onNodeWithText("В метки").performClick()
        see("Точка сохранена")
        // The marker is saved with the point's exact coordinates and its label as the note.
        assertTrue(Markers.all(ctx).any { it.lat == 54.19 && it.lon == 37.61 && it.note == "Брод" })
        rule.onNodeWithText("Сохранить трек").performClick()
        see("Маршрут сохранён")
        val t = Tracks.all(ctx).single { it.name == "Тропа" }
        // The saved track keeps all 5 points, and TrackFocus is set to its id.
        assertEquals(5 to t.id, Tracks.points(ctx, t.id).size to TrackFocus.trackId)
        rule.onNodeWithText("На карте").performClick()
        // «На карте» sets a MapFocus request for the point, and its last field is true.
        assertEquals(MapFocus.Request(54.19, 37.61, "Брод", true), MapFocus.request)
        // The tab callback was called exactly once, with the Home tab's route.
        assertEquals(listOf(Tab.Home.route), tabs)
    }

    @Test
    fun aFailedUploadIsRetriedOrCancelled() {
        account("Пахом")
        val p = peer("Пётр")
        chat("chat/dm/${p.id}")
        see("Пётр")
        // The file server is taken down before the attach, so the upload fails.
        ChatServer.filesDown = true
        attach("Файл", doc("plan.txt", "план".toByteArray()))
        see("файловый сервер недоступен")
        rule.saveScreen("chat-upload-failed")
        attach("Файл", doc("lost.txt", "лишнее".toByteArray()))
        // The second attach also fails, which leaves two failed uploads, each with its own cancel
        // button.
        assertTrue(rule.runFrames(20_000) { rule.onAllNodesWithText("Отменить").fetchSemanticsNodes().size == 2 })
        // By the checks below, the first cancel button belongs to lost.txt.
        rule.onAllNodesWithText("Отменить")[0].performClick()
        ChatServer.filesDown = false
        // Only plan.txt is left to retry, now that the file server is back.
        rule.onNodeWithText("Повторить").performClick()
        assertEquals("plan.txt", p.file(1).str("name"))
        // The upload queue drains, and lost.txt no longer shows anywhere.
        assertTrue(rule.runFrames(20_000) { ChatFiles.uploads.isEmpty() && rule.onAllNodesWithText("lost.txt", substring = true).fetchSemanticsNodes().isEmpty() })
    }

    @Test
    fun whoMayWriteToMeIsChangedAndARefusedDirectMessageShowsSo() {
        val me = account("Пахом")
        val p = peer("Пётр")
        val nav = chat("chat/settings")
        see("Кто может писать мне")
        rule.onNodeWithText("Никто").performClick()
        see("Сохранено")
        rule.saveScreen("chat-settings")
        // With the policy set to nobody, the peer's direct message is refused with code dm_denied.
        assertEquals("dm_denied", p.write(me, "Привет").str("code"))
        assertEquals("none", ChatServer.user(me).dmPolicy)
        // The other way: a user who takes no direct messages refuses mine, and the bubble says so.
        p.ask("settings") { put("dm_policy", "none") }
        nav.go("chat/dm/${p.id}")
        see("Пётр")
        rule.onNode(hasSetTextAction()).performTextInput("Ответь")
        rule.onNodeWithContentDescription("Отправить").performClick()
        see("не принимает личные сообщения")
        rule.saveScreen("chat-dm-refused")
    }

    @Test
    fun theLocalHistoryIsCleared() {
        account("Пахом")
        val p = peer("Пётр").apply { join("finds"); say("finds", "Старая находка") }
        val nav = chat("chat/room/finds?title=Находки")
        see("Старая находка")
        // With the link stopped, the message typed next cannot be sent and stays in Outbox.
        ChatClient.stop()
        rule.onNode(hasSetTextAction()).performTextInput("не уйдёт")
        rule.onNodeWithContentDescription("Отправить").performClick()
        assertTrue(rule.runFrames(10_000) { Outbox.items.isNotEmpty() })
        nav.go("chat/settings")
        rule.onNodeWithText("Очистить историю чатов").performClick()
        rule.onNodeWithText("Очистить").performClick()
        see("История на устройстве очищена")
        // Clearing empties the outbox and the room's cache.
        assertTrue(Outbox.items.isEmpty() && ChatCache.load(roomKey("finds")).isEmpty())
        // Clearing also empties the room's messages held in memory.
        assertTrue(ChatStore.conv(roomKey("finds")).messages.isEmpty())
        p.close()
    }

    @Test
    fun aModeratorHidesAReportedMessageAndRestrictsItsAuthor() {
        account("Пахом", role = "moderator")
        // ChatServer.reports is shared, so it is emptied to keep reports from other tests off the
        // moderation list.
        ChatServer.reports.clear()
        val author = peer("Буян").apply { join("general") }
        // The message id comes from the server's reply to the author's post.
        val id = author.say("general", "Продам клад, пишите в личку").obj("message")!!.long("id")
        // A second peer files the report, so the reporter is not the author.
        peer("Пётр").ask("report") { put("message_id", id); put("reason", "реклама") }
        val nav = chat("chat/mod")
        see("Продам клад")
        see("Жалоба: реклама")
        rule.saveScreen("chat-moderation")
        rule.onNodeWithText("Скрыть").performClick()
        // The author is sent a hidden event carrying the hidden message's id.
        assertEquals(id, author.await("hidden").long("id"))
        see("Жалоб нет")
        val again = author.say("general", "Всё равно продам").obj("message")!!.long("id")
        peer("Гость").ask("report") { put("message_id", again); put("reason", "снова") }
        // Opening the moderation screen again loads the new report.
        nav.go("chat/mod")
        see("Всё равно продам")
        rule.onNodeWithText("Ограничить на 24 ч").performClick()
        author.await("banned")
        see("Участник ограничен на 24 часа")
        // The restriction is stored on the server as a ban end time for the author.
        assertTrue(ChatServer.user(author.id).bannedUntil != null)
    }
}

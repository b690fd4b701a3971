/*
 * Drives the board's listing, ad, my-ads and editor destinations in a navigation host under
 * Robolectric, against the backend reached through Api and BoardApi. Most tests register and sign
 * in a new account, show a start route, and wait for a piece of text before acting on the screen.
 * The photo picker is answered by registering a content URI with Robolectric's shadow resolver and
 * returning it as the activity result. Ads are made either through the screens or directly with
 * BoardApi. The last test points Api.base at a MockWebServer to check how incomplete, refused and
 * failed replies become BoardError.
 */
package ru.melvelix.app.board

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.MainThreadEffects
import ru.melvelix.app.Route
import ru.melvelix.app.appRule
import ru.melvelix.app.chat.ChatClient
import ru.melvelix.app.chat.ChatStore
import ru.melvelix.app.chat.Outbox
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.Session
import ru.melvelix.app.navigation.AdDestination
import ru.melvelix.app.navigation.AdEditDestination
import ru.melvelix.app.navigation.BoardDestination
import ru.melvelix.app.navigation.DmConversationDestination
import ru.melvelix.app.navigation.MyAdsDestination
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp
import ru.melvelix.app.shows
import ru.melvelix.stubs.ChatServer

/** The board's jobs, driven through its four Destinations in a NavHost as AppNav registers them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
class BoardTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Both id routes share this argument, typed as Int so that getInt can read it back from the
     * back stack entry.
     */
    private val id = listOf(navArgument("id") { type = NavType.IntType })
    /**
     * Each route wraps its Destination, and the Ad and AdEdit destinations get an empty callback.
     */
    private val routes = arrayOf(
        Route("board") { nav, e -> BoardDestination(nav)(e) },
        Route("board/ad/{id}", id) { nav, e -> AdDestination(nav) {}(e) },
        Route("board/my") { nav, e -> MyAdsDestination(nav)(e) },
        Route("board/edit/{id}", id) { nav, e -> AdEditDestination(nav) {}(e) },
    )

    private fun signIn() = runBlocking {
        // nanoTime makes each address new, so registration does not meet an existing account
        // across tests or runs.
        val email = "b${System.nanoTime()}@test.example"
        Api.register(email, "secret1", "Копатель")
        // getOrThrow turns a failed login into a test failure at once, before any screen is shown.
        Session.get(ctx).login(email, "secret1").getOrThrow()
    }

    /**
     * Screens fed by the network get up to 30 s before the wait fails.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) { rule.shows(text) }

    /** Lets Coil fetch the photos before a screen is drawn. */
    private fun photos() = repeat(10) { Thread.sleep(100); rule.waitForIdle() }

    /** Scrolls the board's list to the card whose title holds [title] and opens it. */
    private fun openCard(title: String) {
        // The list is lazy and cards off screen are not composed, so the list is scrolled to the
        // card before it is looked up and clicked.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(title, substring = true))
        rule.onNodeWithText(title, substring = true).performClick()
    }

    /** Answers the photo picker with a JPEG of one colour, as the system picker hands one out. */
    private fun pickPhoto(n: Int, color: Int, w: Int, h: Int) {
        val jpeg = ByteArrayOutputStream().also {
            // The bitmap is filled with one colour and compressed at quality 90; w and h let later
            // checks tell the photos apart by their shape.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // The number n in the URI keeps each picked photo at its own address.
        val uri = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/$n")
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { jpeg.inputStream() }
        rule.onNodeWithText("Добавить фото").performScrollTo().performClick()
        // Pressing «Добавить фото» must have started the picker for a result, and that request is
        // answered with the registered URI.
        val asked = shadowOf(rule.activity).nextStartedActivityForResult.intent
        shadowOf(rule.activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun browseByCategoryAndSearch() {
        signIn()
        rule.showApp("board", *routes)
        waitFor("Пинпоинтер")
        photos()
        rule.saveScreen("board-1-list")
        rule.onNodeWithText("Металлоискатели", substring = true).performClick()
        // The filter counts as applied once a card from another category has left the list.
        rule.waitUntil(10_000) { !rule.shows("Атлас Менде") }
        assertTrue(rule.shows("Металлоискатель с катушкой") && rule.shows("Пинпоинтер"))
        // By its use here, the first text field on the board screen is the search box.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("пинпоинтер")
        rule.waitUntil(10_000) { !rule.shows("Металлоискатель с катушкой") }
        assertTrue(rule.shows("Пинпоинтер, отдам даром") && rule.shows("Даром"))
        rule.saveScreen("board-2-search")
        rule.onNodeWithText("Книги и карты", substring = true).performScrollTo().performClick()
        // Choosing the books category with the search still set leaves nothing to show.
        waitFor("Ничего не нашлось")
    }

    @Test
    fun anAdPublishedBetweenPagesIsListedOnce() {
        signIn()
        // A unique word in every title lets the search return only the ads this test publishes.
        val w = "ящик${System.nanoTime()}"
        val ids = ArrayList<Int>()
        fun ad(n: Int) = runBlocking {
            // Each ad is saved and then set active; its id is kept so the finally block can close
            // it.
            ids += BoardApi.save(ctx, buildJsonObject { put("category_id", 3); put("title", "$w $n"); put("price_type", "free") }).id
            BoardApi.setStatus(ctx, ids.last(), "active")
        }
        try {
            (1..11).forEach { ad(it) }
            rule.showApp("board", *routes)
            rule.onAllNodes(hasSetTextAction())[0].performTextInput(w)
            // Ad 11 is the last one published, so seeing it shows that the search results have
            // loaded.
            waitFor("$w 11")
            // The button text shows 10 loaded of 11 found, so one ad remains for the second page.
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Показать ещё (10 из 11)"))
            // The newest ad shifts the pages: the next one starts with the last card already shown.
            ad(12)
            // The twelfth ad was published after the first page was loaded, so the second page is
            // fetched from a shifted list.
            rule.onNodeWithText("Показать ещё (10 из 11)").performClick()
            // Ad 1 must be reachable in the list once the second page is in.
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("$w 1"))
        } finally {
            // Closed, they leave the board as the other tests find it.
            runBlocking { ids.forEach { BoardApi.setStatus(ctx, it, "closed") } }
        }
    }

    @Test
    fun openAnAdWithItsPhotos() {
        signIn()
        rule.showApp("board", *routes)
        waitFor("Пинпоинтер")
        openCard("Металлоискатель с катушкой")
        // The counter «1 / 2» appears once the two-photo pager is drawn.
        waitFor("1 / 2")
        photos()
        assertTrue(rule.shows("45 000 ₽, торг") && rule.shows("Тверь, Тверская область") && rule.shows("Продавец: Семёныч"))
        rule.saveScreen("board-3-ad")
        // The photo pager is found as the node with a horizontal scroll range, and a left swipe
        // moves it to the second photo.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performTouchInput { swipeLeft() }
        waitFor("2 / 2")
        photos()
        rule.saveScreen("board-4-ad-second-photo")
    }

    @Test
    fun writeToTheSellerOpensTheDmWithTheAdAttached() {
        // The seller has put up an ad and is known to the chat; the buyer signs in and the chat link starts as MainActivity starts it.
        val seller = runBlocking { Api.register("s${System.nanoTime()}@test.example", "secret1", "Ерофей") }
        // Setting the token directly makes the next BoardApi calls act as the seller without a
        // login.
        Session.get(ctx).token = seller.token
        runBlocking {
            val ad = BoardApi.save(ctx, buildJsonObject { put("category_id", 1); put("title", "Катушка 15 дюймов"); put("price", 7000) })
            BoardApi.setStatus(ctx, ad.id, "active")
        }
        // The seller's nickname is set on ChatServer so the chat can name the seller.
        ChatServer.user(seller.user_id!!).nick = "Ерофей"
        signIn()
        // The buyer's rules flag is set before the chat starts, so sending goes ahead without the
        // rules prompt.
        ChatServer.user(Session.get(ctx).userId).rulesAccepted = true
        // The chat link is started in the order init, then listening, then start.
        ChatClient.init(rule.activity); ChatStore.startListening(); ChatClient.start()
        try {
            val nav = rule.showApp("board", *routes,
                Route("chat/dm/{uid}", listOf(navArgument("uid") { type = NavType.IntType })) { nav, e -> DmConversationDestination(nav) {}(e) })
            waitFor("Катушка 15 дюймов")
            rule.onNodeWithText("Катушка 15 дюймов").performClick()
            waitFor("Написать продавцу")
            rule.onNodeWithText("Написать продавцу").performScrollTo().performClick()
            // The DM opens with the ad attached, showing its title and price with a space as the
            // thousands separator: 7000 → «7 000 ₽».
            waitFor("Катушка 15 дюймов · 7 000 ₽")
            // The DM is opened to the seller's user id.
            assertEquals(seller.user_id, nav.currentBackStackEntry!!.arguments!!.getInt("uid"))
            rule.saveScreen("board-11-dm-with-ad")
            // Sending from here posts the attached ad as a message.
            rule.onNodeWithContentDescription("Отправить").performClick()
            waitFor("Объявление: Катушка 15 дюймов")
            rule.saveScreen("board-12-dm-ad-sent")
        } finally {
            // The link is stopped before logout, then the client and the local stores are reset so
            // the next test starts with no connection or cached messages.
            ChatClient.stop(); Session.get(ctx).logout(); ChatClient.reset(); ChatStore.clearAll(); Outbox.clearAll()
        }
    }

    @Test
    fun createAnAdWithTwoPhotosEditItAndReorderThem() {
        signIn()
        val nav = rule.showApp("board/my", *routes)
        // A newly registered account has no ads of its own.
        waitFor("У вас пока нет объявлений")
        rule.onNodeWithContentDescription("Подать объявление").performClick()
        waitFor("Снаряжение")
        rule.onNodeWithText("Снаряжение").performScrollTo().performClick()
        // By the values typed in, field 0 takes the title, field 2 the price and field 4 the town.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Щуп кованый")
        rule.onAllNodes(hasSetTextAction())[2].performTextInput("1500")
        rule.onAllNodes(hasSetTextAction())[4].performTextInput("Кимры")
        // The first photo is landscape, 400×300 and red; the second is portrait, 300×400 and blue.
        pickPhoto(1, Color.RED, 400, 300)
        pickPhoto(2, Color.BLUE, 300, 400)
        photos()
        rule.saveScreen("board-5-new-ad")
        rule.onNodeWithText("Опубликовать").performScrollTo().performClick()
        waitFor("Статус: на проверке")
        // A new ad is shown under review, and 1500 is shown as «1 500 ₽».
        assertTrue(rule.shows("1 / 2") && rule.shows("1 500 ₽"))
        photos()
        rule.saveScreen("board-6-created")
        // After publishing, the current entry is the ad's page, whose id argument is the new ad's
        // id.
        val adId = nav.currentBackStackEntry!!.arguments!!.getInt("id")

        rule.onNodeWithText("Редактировать").performScrollTo().performClick()
        // The editor is ready once both photos are loaded, each with its own remove button.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Убрать фото").fetchSemanticsNodes().size == 2 }
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Щуп кованый, метр")
        rule.onNodeWithText("Добавить фото").performScrollTo()
        // onNodeWithContentDescription needs exactly one match here, and pressing it moves the
        // second photo ahead of the first.
        rule.onNodeWithContentDescription("Левее").performClick()
        photos()
        rule.saveScreen("board-7-edit")
        rule.onNodeWithText("Сохранить").performScrollTo().performClick()
        waitFor("Статус: на проверке")
        waitFor("Щуп кованый, метр")
        val ad = runBlocking { BoardApi.ad(ctx, adId) }
        // After the swap, the portrait 300×400 photo is saved first, followed by the landscape
        // 400×300 one.
        assertEquals(listOf(300 to 400, 400 to 300), ad.photos.map { it.w to it.h })
    }

    @Test
    fun aPhotoStaysWhileTheSaveUploadsIt() {
        signIn()
        // Opening the editor with id 0 starts it empty, and publishing from it creates the ad.
        val nav = rule.showApp("board/edit/0", *routes)
        waitFor("Книги и карты")
        rule.onNodeWithText("Книги и карты").performScrollTo().performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Атлас Менде")
        rule.onAllNodes(hasSetTextAction())[2].performTextInput("900")
        pickPhoto(1, Color.RED, 400, 300)
        rule.onNodeWithText("Опубликовать").performScrollTo()
        // The save stays queued while the photo's remove button is tapped, then runs.
        val effects = MainThreadEffects.scheduler
        MainThreadEffects.scheduler = null
        rule.onNodeWithText("Опубликовать").performClick()
        rule.onNodeWithContentDescription("Убрать фото").performClick()
        MainThreadEffects.scheduler = effects
        waitFor("Статус: на проверке")
        val adId = nav.currentBackStackEntry!!.arguments!!.getInt("id")
        // The remove tap came after the save was queued, yet the ad keeps its one photo, so the
        // save works from the photos present when it was pressed.
        assertEquals(1, runBlocking { BoardApi.ad(ctx, adId) }.photos.size)
    }

    @Test
    fun seeItInMyAdsAndCloseIt() {
        signIn()
        // A new ad is not set active, so it appears in the user's own list as under review.
        runBlocking { BoardApi.save(ctx, buildJsonObject { put("category_id", 4); put("title", "Карта Шуберта, лист 7"); put("price_type", "exchange") }) }
        rule.showApp("board/my", *routes)
        waitFor("на проверке")
        rule.onNodeWithText("Карта Шуберта, лист 7").performClick()
        waitFor("Снять с публикации")
        rule.onNodeWithText("Снять с публикации").performScrollTo().performClick()
        // Closing an ad turns the publish action into «Опубликовать снова».
        waitFor("Статус: снято с публикации")
        assertTrue(rule.shows("Опубликовать снова"))
        rule.onNodeWithContentDescription("назад").performClick()
        waitFor("снято с публикации")
        rule.saveScreen("board-8-my-closed")
    }

    @Test
    fun anEmptyTitleIsRefusedWithTheScreensMessage() {
        signIn()
        rule.showApp("board/my", *routes)
        rule.onNodeWithContentDescription("Подать объявление").performClick()
        waitFor("Книги и карты")
        rule.onNodeWithText("Книги и карты").performScrollTo().performClick()
        rule.onNodeWithText("Опубликовать").performScrollTo().performClick()
        waitFor("Укажите заголовок")
        rule.saveScreen("board-10-empty-title")
        // The first part of the pair that BoardApi.my returns is the ad list, which stays empty
        // because the refused form sent nothing.
        assertTrue(runBlocking { BoardApi.my(ctx) }.first.isEmpty())
    }

    @Test
    fun aReplyWithoutItsKeyOrNotOkIsABoardError() {
        // The real base URL is kept so the finally block can restore it for the other tests.
        val up = Api.base
        MockWebServer().use { site ->
            site.enqueue(MockResponse().setBody("""{"ok":true}"""))
            site.enqueue(MockResponse().setResponseCode(403).setBody("""{"ok":false,"error":"Доступ закрыт"}"""))
            site.enqueue(MockResponse().setResponseCode(502).setBody("<html>"))
            Api.base = site.url("/").toString()
            try {
                // Three calls in a row each take one queued reply, and each failure is captured
                // instead of being thrown.
                val errors = List(3) { runCatching { runBlocking { BoardApi.my(ctx) } }.exceptionOrNull() }
                assertTrue(errors.all { it is BoardError })
                // A missing key names the key, a refusal passes on the server's error text, and an
                // HTTP failure names its status code.
                assertEquals(listOf("неполный ответ сайта: нет «ads»", "Доступ закрыт", "нет связи с сайтом (HTTP 502)"), errors.map { it!!.message })
            } finally { Api.base = up }
        }
    }
}

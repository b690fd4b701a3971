package ru.melvelix.app.maps

import android.content.Context
import android.graphics.BitmapFactory
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.melvelix.app.Route
import ru.melvelix.app.appRule
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.DownloadedMap
import ru.melvelix.app.data.MapStore
import ru.melvelix.app.data.Session
import ru.melvelix.app.kvmap.KvmapReader
import ru.melvelix.app.navigation.DownloadedMapsDestination
import ru.melvelix.app.navigation.MapDetailDestination
import ru.melvelix.app.navigation.MapsDestination
import ru.melvelix.app.saveScreen
import ru.melvelix.app.shows
import ru.melvelix.app.showApp

/** The maps catalogue against the app server's stand-in, driven through its Destinations as AppNav registers them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp")
class MapsCatalogueTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private val id = listOf(navArgument("id") { type = NavType.IntType })
    private val routes = arrayOf(
        Route("maps") { nav, e -> MapsDestination(nav)(e) },
        Route("map/{id}", id) { nav, e -> MapDetailDestination(nav)(e) },
        Route("downloads") { nav, e -> DownloadedMapsDestination(nav)(e) },
        Route("viewer/{id}", id) { _, e -> Text("viewer/${e.arguments?.getInt("id")}") },
    )

    private fun signIn() = runBlocking {
        val email = "m${System.nanoTime()}@test.example"
        Api.register(email, "secret1", "Картограф")
        Session.get(ctx).login(email, "secret1").getOrThrow()
    }

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.shows(text) }

    /** Lets Coil fetch the stand-in's previews before a screen is drawn. */
    private fun previews() = repeat(10) { Thread.sleep(100); rule.waitForIdle() }

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun openMezhevanie() = rule.showApp("maps", *routes).also {
        rule.onNodeWithText("Генеральное межевание").performClick()
        waitFor("ПГМ Рязанского уезда 1790")
    }

    @Test
    fun browseACategory() {
        openMezhevanie()
        rule.onNodeWithText("Найдено: 2").assertExists()
        assertTrue(top("ПГМ Каширского уезда 1784") < top("ПГМ Рязанского уезда 1790"))
        assertFalse(rule.shows("Трёхвёрстовка"))
        previews()
        rule.saveScreen("maps-1-category")
        rule.onNodeWithText("‹ ко всем эпохам").performClick()
        rule.onNodeWithText("Атласы Менде").assertExists()
    }

    @Test
    fun searchByNameNoMatchAndServerDown() {
        rule.showApp("maps", *routes)
        rule.onNode(hasSetTextAction()).performTextInput("уезда")
        waitFor("ПГМ Каширского уезда 1784")
        rule.onNodeWithText("Найдено: 2").assertExists()
        rule.onNodeWithText("Генеральное межевание · 12 МБ · бесплатно").assertExists()
        previews()
        rule.saveScreen("maps-2-search")
        rule.onNode(hasSetTextAction()).performTextReplacement("клад")
        waitFor("Ничего не найдено")
        val up = Api.base
        Api.base = "http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        try {
            rule.onNode(hasSetTextAction()).performTextReplacement("Тульской")
            waitFor("Нет связи с каталогом")
            rule.saveScreen("maps-3-search-down")
        } finally { Api.base = up }
    }

    @Test
    fun sortByYearDescendingKeepsUndatedLast() {
        rule.showApp("maps", *routes)
        rule.onNode(hasSetTextAction()).performTextInput("а")
        waitFor("Найдено: 6")
        rule.onNodeWithText("По названию").performClick()
        rule.onNodeWithText("По году").performClick()
        rule.onNodeWithText("↑").performClick()
        val order = listOf("РККА Подмосковье 1941", "Трёхвёрстовка Тульской губернии 1860", "Трёхвёрстовка Калужской губернии 1850",
            "ПГМ Рязанского уезда 1790", "ПГМ Каширского уезда 1784", "План окрестностей Коломны")
        assertEquals(order, order.sortedBy { top(it) })
        val prefs = ctx.getSharedPreferences("melvelix_maps_sort", 0)
        assertEquals("YEAR" to true, prefs.getString("sort", null) to prefs.getBoolean("desc", false))
        previews()
        rule.saveScreen("maps-4-sort-year-desc")
    }

    @Test
    fun openAMapsDetails() {
        openMezhevanie()
        rule.onNodeWithText("ПГМ Рязанского уезда 1790").performClick()
        rule.onNodeWithText("12 МБ · бесплатно").assertExists()
        rule.onNodeWithText("План генерального межевания: дачи, пустоши, селения.").assertExists()
        rule.saveScreen("maps-5-details")
    }

    @Test
    fun downloadKeepsTheFileAndKeyAndListsTheMap() {
        signIn()
        val nav = openMezhevanie()
        rule.onNodeWithText("ПГМ Рязанского уезда 1790").performClick()
        rule.onNodeWithText("Скачать карту").performClick()
        waitFor("Загружено")
        rule.onNodeWithText("Скачано ✓").assertExists()
        rule.saveScreen("maps-6-downloaded")

        val key = Session.get(ctx).keyFor(201)!!
        KvmapReader(MapStore.file(ctx, 201), key).use { r ->
            assertEquals(201, r.mapId)
            val png = r.tile(8, 156, 81)!!
            assertEquals(256, BitmapFactory.decodeByteArray(png, 0, png.size).width)
        }
        assertEquals(listOf(DownloadedMap(201, "ПГМ Рязанского уезда 1790", 12)), MapStore.downloaded(ctx))

        rule.runOnUiThread { nav.navigate("downloads") }
        rule.onNodeWithText("12 МБ").assertExists()
        rule.runOnUiThread { nav.navigate("maps") }
        rule.onNodeWithText("Генеральное межевание").performClick()
        waitFor("12 МБ · скачана")
    }

    @Test
    fun aRefusedDownloadSaysWhyAndKeepsNothing() {
        Session.get(ctx).logout()
        openMezhevanie()
        rule.onNodeWithText("ПГМ Каширского уезда 1784").performClick()
        rule.onNodeWithText("Скачать карту").performClick()
        waitFor("Не удалось: HTTP 401")
        rule.onNodeWithText("Скачать карту").assertExists()
        assertFalse(MapStore.file(ctx, 202).exists())
        assertEquals(emptyList<DownloadedMap>(), MapStore.downloaded(ctx))
    }

    @Test
    fun deleteFromTheDownloadedList() {
        signIn()
        val session = Session.get(ctx)
        runBlocking { MapStore.download(ctx, session, 202) { _, _ -> } }
        MapStore.markDownloaded(ctx, 202, "ПГМ Каширского уезда 1784", 9)
        val nav = rule.showApp("downloads", *routes)
        rule.onNodeWithText("9 МБ").assertExists()
        rule.saveScreen("maps-7-downloads")
        rule.onNodeWithText("ПГМ Каширского уезда 1784").performClick()
        rule.onNodeWithText("viewer/202").assertExists()
        rule.runOnUiThread { nav.popBackStack() }
        rule.onNodeWithContentDescription("удалить").performClick()
        rule.onNodeWithText("Удалить карту?").assertExists()
        rule.saveScreen("maps-8-delete", ShadowDialog.getLatestDialog().window!!.decorView)
        rule.onNodeWithText("Удалить").performClick()
        waitFor("Скачанных карт нет")
        assertFalse(MapStore.file(ctx, 202).exists())
        assertNull(session.keyFor(202))
        assertEquals(emptyList<DownloadedMap>(), MapStore.downloaded(ctx))
        rule.saveScreen("maps-9-none")
    }
}

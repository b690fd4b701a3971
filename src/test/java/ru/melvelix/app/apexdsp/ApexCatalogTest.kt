/*
 * Exercises the cloud catalog screen. A freshly signed-in user searches for packs and takes one,
 * and the library then holds that pack's signatures marked as cloud ones. SignatureStore.load
 * re-reads the library from its file, so the checks see what was written, not only what is in
 * memory. A second test points Catalog.base at a closed local port to check the connection error,
 * and restores the address in finally.
 */
package ru.melvelix.app.apexdsp

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.Route
import ru.melvelix.app.apexdsp.cloud.Catalog
import ru.melvelix.app.appRule
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.Session
import ru.melvelix.app.navigation.ApexCatalogDestination
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ApexCatalogTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Registers and logs in a fresh user before each test opens the catalog. getOrThrow ends the
     * test at once if login fails.
     */
    private fun signIn() = runBlocking {
        val email = "c${System.nanoTime()}@test.example"
        Api.register(email, "secret1", "Копатель")
        Session.get(ctx).login(email, "secret1").getOrThrow()
    }

    /**
     * Mounts a NavHost with the catalog as its only and starting route.
     */
    private fun open() = rule.showApp("apex/catalog", Route("apex/catalog") { nav, e -> ApexCatalogDestination(nav)(e) })

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun search(words: String) {
        // onNode demands exactly one match, so the screen has a single editable field, found by
        // its set-text action instead of by a label.
        rule.onNode(hasSetTextAction()).performTextReplacement(words)
        rule.onNodeWithText("НАЙТИ").performClick()
    }

    @Test
    fun aPackFoundAndTakenStandsInTheLibraryAsACloudCollection() {
        signIn()
        open()
        // The unfiltered list shows packs before any search.
        waitFor("Железо на пашне")
        search("equinox монеты")
        // Waits until exactly one ЗАБРАТЬ button remains, meaning the search narrowed the list to
        // one pack. A plain existence check would already pass on the full list.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("ЗАБРАТЬ").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Монеты Империи").assertExists()
        rule.saveScreen("apex-catalog-found")
        rule.onNodeWithText("ЗАБРАТЬ").performClick()
        waitFor("Сохранено: Монеты Империи")
        rule.saveScreen("apex-catalog-taken")

        // The library as it is read back from its file.
        runBlocking { SignatureStore.load(ctx) }
        // The pack's signatures are found by their collection name. Taking the pack stored three
        // of them.
        val pack = SignatureStore.items.value.filter { it.meta.collection == "Монеты Империи" }
        assertEquals(3, pack.size)
        assertTrue(pack.all { it.meta.origin == SignatureOrigin.CLOUD.name && it.meta.cloudId == "imperial-coins" })
        // collections() is checked with first as the collection name and third as its count.
        assertTrue(SignatureStore.collections().any { it.first == "Монеты Империи" && it.third == 3 })

        // A search with no matching pack leaves the list empty and shows Пусто.
        search("клад золота")
        waitFor("Пусто")
        rule.saveScreen("apex-catalog-empty")
    }

    @Test
    fun theServerDownShowsItsError() {
        signIn()
        val up = Catalog.base
        // Same closed-port setup as for Api.base: a free port is bound, its number is read, and
        // the socket is closed.
        Catalog.base = "http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        // The finally block restores Catalog.base even when the wait fails, so later tests reach
        // the catalog.
        try {
            open()
            waitFor("Failed to connect")
            rule.saveScreen("apex-catalog-down")
        } finally { Catalog.base = up }
    }
}

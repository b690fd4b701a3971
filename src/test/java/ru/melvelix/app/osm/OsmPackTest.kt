/*
 * Robolectric tests of the offline OSM pack. The prompt dialog appears only when the active
 * network has internet. "Позже" and "Не спрашивать" are kept in shared preferences. The pack
 * downloads from its own screen, and a failed download shows the server's error and leaves neither
 * the pack nor a partial file. Before each test the pack is closed and the last download result
 * cleared; the URL list is restored after.
 */
package ru.melvelix.app.osm

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.melvelix.app.Route
import ru.melvelix.app.appRule
import ru.melvelix.app.core.ui.theme.MelvelixTheme
import ru.melvelix.app.navigation.OsmPackDestination
import ru.melvelix.app.runFrames
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp
import ru.melvelix.app.shows

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class OsmPackTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Captured so restore can undo the rewrite made in the failed-download test.
     */
    private val urls = OsmPack.URLS
    private val osmpack = Route("osmpack") { nav, e -> OsmPackDestination(nav)(e) }
    private val prompt = "Слои для работы без интернета"

    @Before fun fresh() { OsmPack.close(); OsmPackDownload.result = null }
    @After fun restore() { OsmPack.URLS = urls }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** The phone's network changes: mobile data with or without internet. */
    private fun network(internet: Boolean) {
        // Sets new capabilities on the active network. Idling the main looper delivers the change,
        // and waitForIdle then lets the prompt recompose.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    @Test fun thePromptOffersThePackOnceAndKeepsTheAnswer() {
        val prefs = app.getSharedPreferences("melvelix_osm_prompt", Context.MODE_PRIVATE)
        network(false)
        rule.setContent { MelvelixTheme { OsmPackPrompt() } }
        assertFalse(rule.shows(prompt))
        network(true)
        assertTrue(rule.shows(prompt) && rule.shows("мобильный интернет"))
        rule.saveScreen("osm-prompt", ShadowDialog.getLatestDialog().window!!.decorView)

        click("Позже")
        network(true)
        assertFalse(rule.shows(prompt))
        // The deferral is stored as an absolute time: now plus 3 days of 86,400,000 ms each,
        // within 0.01 day, about 14 minutes.
        assertEquals(3.0, (prefs.getLong("later_until", 0) - System.currentTimeMillis()) / 86_400_000.0, 0.01)

        // Three days on it asks again; «Не спрашивать» is for good.
        prefs.edit().putLong("later_until", 0).apply()
        // With later_until cleared, the prompt must show again, so the next click finds "Не
        // спрашивать" on screen.
        network(true)
        click("Не спрашивать")
        // Cleared again so that only the "Не спрашивать" answer can be what keeps the prompt away.
        prefs.edit().putLong("later_until", 0).apply()
        network(true)
        assertFalse(rule.shows(prompt))
    }

    @Test fun downloadsThePackFromItsScreen() {
        rule.showApp("osmpack", osmpack)
        assertTrue(rule.shows("Пакет не установлен"))
        click("Скачать")
        assertTrue(rule.runFrames(20_000) { rule.shows("Пакет установлен") && rule.shows("format: melvelix-osm/1") })
        assertTrue(OsmPack.installed(app) && rule.shows("Слои OSM загружены"))
        rule.saveScreen("osm-pack-installed")
    }

    @Test fun aFailedDownloadShowsTheError() {
        // Neither host has the pack any more.
        OsmPack.URLS = urls.map { it.replace("osm-ru", "none") }
        rule.showApp("osmpack", osmpack)
        click("Скачать")
        val failed = rule.runFrames(20_000) { rule.shows("сервер ответил 404") }
        rule.saveScreen("osm-pack-failed")
        assertTrue(failed && rule.shows("Пакет не установлен"))
        // The ".part" file is the in-progress download; a failure must remove it as well as not
        // install the pack.
        assertFalse(OsmPack.installed(app) || File(OsmPack.file(app).path + ".part").exists())
    }
}

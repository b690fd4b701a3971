/*
 * Compose UI tests of the offline coin catalogue on Robolectric, plus a direct check of
 * CoinCatalog.search. The UI tests start at the coins route and walk from the ruler list to a
 * ruler, then to a denomination with its filters, a coin card and its zoomed photo. Another test
 * types queries into the search box. After each navigation that loads images, photos gives the
 * image loader time before the texts are checked or the screen is saved. The search test calls the
 * catalog itself and compares result ids.
 */
package ru.melvelix.app.coins

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.melvelix.app.Route
import ru.melvelix.app.appRule
import ru.melvelix.app.navigation.CoinDenomDestination
import ru.melvelix.app.navigation.CoinDestination
import ru.melvelix.app.navigation.CoinRulerDestination
import ru.melvelix.app.navigation.CoinsHomeDestination
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp

/** The offline coin catalogue, driven through its four Destinations as AppNav registers them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoinCatalogueTest {
    @get:Rule val rule = appRule<ComponentActivity>()

    /**
     * One Int argument named id, shared by the three detail routes.
     */
    private val id = listOf(navArgument("id") { type = NavType.IntType })
    private val routes = arrayOf(
        Route("coins") { nav, e -> CoinsHomeDestination(nav, e) },
        Route("coins/ruler/{id}", id) { nav, e -> CoinRulerDestination(nav, e) },
        Route("coins/denom/{id}", id) { nav, e -> CoinDenomDestination(nav, e) },
        Route("coins/coin/{id}", id) { nav, e -> CoinDestination(nav, e) },
    )

    /** Lets Coil fetch the stand-in host's photos before a screen is drawn. */
    private fun photos() = repeat(10) { Thread.sleep(100); rule.waitForIdle() }

    @Test
    fun browseRulerDenominationCoinsAndCard() {
        rule.showApp("coins", *routes)
        photos()
        // The ruler row shows its reign span and coin count.
        rule.onNodeWithText("1762–1796 · 5 монет").assertIsDisplayed()
        rule.saveScreen("coins-1-rulers")
        rule.onNodeWithText("Екатерина II").performClick()
        rule.onNodeWithText("Номиналы — 5 монет").assertIsDisplayed()
        // A denomination row with its own count.
        rule.onNodeWithText("4 монеты").assertIsDisplayed()
        rule.saveScreen("coins-2-ruler")
        rule.onNodeWithText("5 копеек").performClick()
        photos()
        rule.onNodeWithText("Екатерина II · 5 копеек").assertIsDisplayed()
        rule.onNodeWithText("1763 · Екатеринбургский ЕМ").assertIsDisplayed()
        rule.saveScreen("coins-3-denom-all")
        // "Редкие" drops the common coin, so the rare one without a date remains.
        rule.onNodeWithText("Редкие").performClick()
        rule.onNodeWithText("без даты · Сестрорецкий СМ").assertIsDisplayed()
        rule.onNodeWithText("1763 · Екатеринбургский ЕМ").assertDoesNotExist()
        // "Самые ценные" narrows the list further and drops that rare coin.
        rule.onNodeWithText("Самые ценные").performClick()
        rule.onNodeWithText("без даты · Сестрорецкий СМ").assertDoesNotExist()
        photos()
        rule.saveScreen("coins-4-denom-valuable")
        rule.onNodeWithText("1788 · Таврический ТМ").performClick()
        photos()
        rule.onNodeWithText("1788 · медь").assertIsDisplayed()
        rule.onAllNodesWithText("очень ценная").onFirst().assertIsDisplayed()
        // The card is the scrollable node; scrolling it brings each spec row into view.
        val card = rule.onNode(hasScrollToNodeAction())
        card.performScrollToNode(hasText("Толщина"))
        rule.onNodeWithText("Феодосийский (Таврический)").assertIsDisplayed()
        rule.onNodeWithText("51,19 г").assertIsDisplayed()
        rule.onNodeWithText("42 мм").assertIsDisplayed()
        rule.saveScreen("coins-5-coin")
        card.performScrollToNode(hasText("большая редкость (R3)"))
        card.performScrollToNode(hasText("Чеканка Таврического монетного двора."))
        rule.saveScreen("coins-5-coin-description")
        // Back to the top, so the photo can be reached and tapped.
        card.performScrollToIndex(0)
        rule.onNodeWithContentDescription("Фото монеты").performScrollTo().performClick()
        photos()
        val zoom = rule.onNodeWithContentDescription("Фото монеты крупно")
        // A double tap zooms the photo.
        zoom.performTouchInput { doubleClick() }
        // The zoom opens in a dialog window, which is what is captured.
        rule.saveScreen("coins-6-zoom", ShadowDialog.getLatestDialog().window!!.decorView)
        zoom.performClick()
        // The test clock moves on a second before the zoom is checked to be gone.
        rule.mainClock.advanceTimeBy(1000)
        zoom.assertDoesNotExist()
    }

    @Test
    fun searchByTypedQueryAndOneLetterShowsRulers() {
        rule.showApp("coins", *routes)
        val box = rule.onNode(hasSetTextAction())
        // A year query lists matching coins and hides rulers who do not match.
        box.performTextInput("1869")
        photos()
        rule.onNodeWithText("1 копейка, 1869 · Екатеринбургский ЕМ").assertIsDisplayed()
        rule.onNodeWithText("Елизавета Петровна").assertDoesNotExist()
        rule.saveScreen("coins-7-search")
        // A single letter shows rulers whose names contain it.
        box.performTextReplacement("е")
        rule.onNodeWithText("Елизавета Петровна").assertIsDisplayed()
        rule.onNodeWithText("Александр II").assertIsDisplayed()
        box.performTextReplacement("червонец")
        rule.onNodeWithText("Ничего не нашлось.").assertIsDisplayed()
    }

    @Test
    fun searchNeedsEveryTokenInAnyOrderAndFoldsYo() {
        // Queries the catalog directly, with no screen.
        val catalog = CoinCatalog.get(ApplicationProvider.getApplicationContext())
        // Tokens may come in any case and order with extra spaces; only coin 6 matches all three.
        assertEquals(listOf(6), catalog.search("  тм МЕДЬ  екатерина ").map { it.id })
        // With ё folded to е, "ём" matches the mint mark "ЕМ"; with the year it leaves only coin
        // 4.
        assertEquals(listOf(4), catalog.search("ём 1763").map { it.id })
        // A blank query yields nothing, not the whole catalogue.
        assertEquals(emptyList<Coin>(), catalog.search("   "))
        // limit cuts the matches to the first two, ids 1 and 2.
        assertEquals(listOf(1, 2), catalog.search("медь", limit = 2).map { it.id })
    }
}

/*
 * Builds the app's root navigation: a Scaffold whose bottom bar and NavHost share one
 * NavController. Tab switches all go through goTab, which pops the back stack down to the start
 * destination before navigating. Most routes are registered through gated, which checks
 * Session.signedIn each time the destination composes and shows AuthRequired instead of the screen
 * when there is no session. Only Home, Profile and about are registered without that check.
 * OsmPackPrompt is composed above the NavHost only while signed in.
 */
package ru.melvelix.app.navigation

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.remember
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import ru.melvelix.app.core.ui.AuthRequired
import ru.melvelix.app.core.ui.theme.gold
import ru.melvelix.app.core.ui.theme.oakBottom
import ru.melvelix.app.data.Session
import ru.melvelix.app.osm.OsmPackPrompt

@androidx.compose.runtime.Composable
fun AppNav() {
    // The controller is remembered so the back stack survives recomposition; the same instance is
    // passed to the bottom bar, the NavHost and every screen.
    val nav = androidx.navigation.compose.rememberNavController()

    // Единый обработчик навигации с вкладками: переключаемся очищая back stack к корню
    // таким образом вкладки не накапливаются и история чистая
    val goTab: (String) -> Unit = remember(nav) {
        { route: String ->
            nav.navigate(route) {
                // The graph is read when goTab is invoked, not when it is created, so goTab works
                // only after the NavHost below has set the graph.
                val startId = nav.graph.findStartDestination().id
                // popUpTo по Int-ID стартового экрана; одна транзакция убирает всё до старта
                popUpTo(startId) { inclusive = false }
                // Tapping the tab that is already on top reuses that entry instead of pushing a
                // duplicate.
                launchSingleTop = true
            }
        }
    }

    // Обёртка для навигации на вкладку 'Профиль'
    val goProfile: () -> Unit = remember(goTab) { { goTab(Tab.Profile.route) } }

    // destination.route holds the registered pattern, not the filled-in path, so
    // startsWith("board") also hides the bar on board/ad/{id}, board/my and board/edit/{id}; while
    // no destination exists the route is null and the bar is shown.
    androidx.compose.material3.Scaffold(
        bottomBar = {
            val currentEntry = nav.currentBackStackEntryAsState().value
            val current = currentEntry?.destination
            // В чат-комнатах, личных сообщениях и на доске объявлений нижний бар скрыт
            val route = current?.route
            val hideBar = route != null && (route.startsWith("chat/room") || route.startsWith("chat/dm") || route.startsWith("board"))
            if (!hideBar) NavigationBar(
                containerColor = oakBottom, contentColor = gold
            ) {
                // Item taps receive goTab, so they clear history the same way as any other tab
                // switch.
                navigationBarItems(destination = current, goTab = goTab)
            }
        },
        containerColor = oakBottom
    ) { pad ->
        // Только при активной сессии
        if (Session.signedIn.value) OsmPackPrompt()
        // The start destination is Home, which is public, so a launch without a session still
        // shows content; consumeWindowInsets stops screens from applying the Scaffold's insets a
        // second time.
        androidx.navigation.compose.NavHost(
            navController = nav,
            startDestination = Tab.Home.route,
            modifier = androidx.compose.ui.Modifier.padding(pad).consumeWindowInsets(pad)
        ) {
            // ── Публично: Главная — без авторизации ──────
            composable(Tab.Home.route) { homeScreen(goTab, it) }

            // ── За авторизацией ────────────────────────────────────────────────
            gated(goProfile, Tab.Maps.route)     { mapsScreen(nav, it) }
            gated(goProfile, Tab.Tools.route)    { toolsScreen(nav, it) }
            gated(goProfile, "weather")         { weatherScreen(nav, it) }
            gated(goProfile, "nebosvod")        { nebosvodScreen(nav, it) }
            gated(goProfile, "archeo")          { archeoScreen(nav, it) }
            gated(goProfile, Tab.Chat.route)     { chatScreen(nav, goTab, it) }
            gated(goProfile, "board")           { boardScreen(nav, it) }
            // The IntType argument makes the navigation library parse the id segment as an Int, so
            // "board/ad/7" yields id 7.
            gated(goProfile, "board/ad/{id}", listOf(navArgument("id") { type = androidx.navigation.NavType.IntType })) { boardAdScreen(nav, goTab, it) }
            gated(goProfile, "board/my")        { boardMyScreen(nav, goTab, it) }
            gated(goProfile, "board/edit/{id}", listOf(navArgument("id") { type = androidx.navigation.NavType.IntType })) { boardEditScreen(nav, goTab, it) }
            // title is an optional query parameter with default "", so "chat/room/abc" matches
            // without it and the screen then gets an empty title.
            gated(goProfile, "chat/room/{id}?title={title}", listOf(
                navArgument("id") { type = androidx.navigation.NavType.StringType },
                navArgument("title") { type = androidx.navigation.NavType.StringType; defaultValue = "" }
            )) { chatRoomScreen(nav, goTab, it) }
            gated(goProfile, "chat/dm/{uid}",    listOf(navArgument("uid") { type = androidx.navigation.NavType.IntType })) { chatDmScreen(nav, goTab, it) }
            gated(goProfile, "chat/settings")  { chatSettingsScreen(nav, it) }
            gated(goProfile, "chat/mod")        { chatModScreen(nav, it) }
            // Profile must stay ungated: AuthRequired on gated screens leads here through
            // goProfile, and gating it would just show another AuthRequired.
            composable(Tab.Profile.route)         { profileScreen(nav, it) }
            gated(goProfile, "coins")           { coinsScreen(nav, it) }
            gated(goProfile, "coins/ruler/{id}",  listOf(navArgument("id") { type = androidx.navigation.NavType.IntType })) { coinRulerScreen(nav, it) }
            gated(goProfile, "coins/denom/{id}",  listOf(navArgument("id") { type = androidx.navigation.NavType.IntType })) { coinDenomScreen(nav, it) }
            gated(goProfile, "coins/coin/{id}",    listOf(navArgument("id") { type = androidx.navigation.NavType.IntType })) { coinScreen(nav, it) }
            gated(goProfile, "downloads")       { downloadsScreen(nav, it) }
            gated(goProfile, "news")            { newsScreen(nav, it) }
            gated(goProfile, "support")         { supportScreen(nav, it) }
            gated(goProfile, "markers")         { markersScreen(goTab, nav, it) }
            gated(goProfile, "gallery")         { galleryScreen(goTab, nav, it) }
            gated(goProfile, "personal")        { personalScreen(nav, it) }
            gated(goProfile, "resources")       { resourcesScreen(nav, it) }
            gated(goProfile, "osmpack")         { osmpackScreen(nav, it) }
            gated(goProfile, "tracker")         { trackerScreen(goTab, nav, it) }
            gated(goProfile, "scanexport")      { scanExportScreen(nav, it) }
            gated(goProfile, "apex")            { apexScreen(nav, it) }
            gated(goProfile, "apex/train")      { apexTrainScreen(nav, it) }
            gated(goProfile, "apex/library")    { apexLibraryScreen(nav, it) }
            gated(goProfile, "apex/scope")  { apexScopeScreen(nav, it) }
            gated(goProfile, "apex/survey") { apexSurveyScreen(nav, it) }
            gated(goProfile, "apex/catalog") { apexCatalogScreen(nav, it) }
            // about is public like Home and opens without a session.
            composable("about")                  { aboutScreen(nav, it) }
            gated(goProfile, "map/{id}", listOf(navArgument("id") { type = androidx.navigation.NavType.IntType }))  { mapScreen(nav, it) }
            gated(goProfile, "viewer/{id}", listOf(navArgument("id") { type = androidx.navigation.NavType.IntType })) { viewerScreen(nav, it) }
            gated(goProfile, "usermap/{id}", listOf(navArgument("id") { type = androidx.navigation.NavType.IntType })) { userMapScreen(nav, it) }
        }
    }
}

// Единые «ворота»: без сессии вместо экрана показываем экран авторизации
private fun androidx.navigation.NavGraphBuilder.gated(
    goProfile: () -> Unit,
    route: String,
    args: List<androidx.navigation.NamedNavArgument> = emptyList(),
    content: @androidx.compose.runtime.Composable (androidx.navigation.NavBackStackEntry) -> Unit
) {
    // The route is registered whether or not a session exists; only the content shown at that
    // destination changes, so the back stack and arguments stay the same.
    composable(route, args) {
        // The session is read on every composition of this destination, so after sign-in the same
        // entry can show the real screen without navigating again.
        if (Session.signedIn.value) content(it) else AuthRequired(goProfile)
    }
}

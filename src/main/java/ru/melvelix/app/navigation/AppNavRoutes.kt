/*
 * Connects each route of the app's navigation graph to its screen and builds the bottom navigation
 * bar. The bar reads the current destination and passes each tab click to goTab. Each route
 * function takes the NavHostController and, for screens that switch tabs, goTab, then hands them
 * to the matching Destination.
 */
package ru.melvelix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.HomeScreen

// The route functions that AppNav calls: each shows its route's Destination with the route's back-stack entry,
// from which the Destination reads its arguments.

/** One item per tab, selected while the shown destination lies under the tab's route. */
@Composable
internal fun RowScope.navigationBarItems(destination: NavDestination?, goTab: (String) -> Unit) {
    // A tab is selected when the destination itself, or any graph containing it, has the tab's
    // route. A null destination selects no tab.
    for (tab in Tab.entries) NavigationBarItem(
        selected = destination?.hierarchy?.any { it.route == tab.route } == true,
        onClick = { goTab(tab.route) },
        icon = { Icon(tab.icon, contentDescription = null) },
        label = { Text(tab.label) },
    )
}

/**
 * goTab and the entry are accepted but not used; HomeScreen takes no arguments.
 */
@Composable internal fun homeScreen(goTab: (String) -> Unit, e: NavBackStackEntry) = HomeScreen()
/**
 * Each route function builds a new Destination on every composition and calls its invoke operator
 * with the entry straight away.
 */
@Composable internal fun mapsScreen(nav: NavHostController, e: NavBackStackEntry) = MapsDestination(nav)(e)
@Composable internal fun toolsScreen(nav: NavHostController, e: NavBackStackEntry) = ToolsDestination(nav)(e)
@Composable internal fun weatherScreen(nav: NavHostController, e: NavBackStackEntry) = WeatherDestination(nav)(e)
@Composable internal fun nebosvodScreen(nav: NavHostController, e: NavBackStackEntry) = NebosvodDestination(nav)(e)
@Composable internal fun archeoScreen(nav: NavHostController, e: NavBackStackEntry) = ArcheoScanDestination(nav)(e)
@Composable internal fun chatScreen(nav: NavHostController, goTab: (String) -> Unit, e: NavBackStackEntry) = ChatDestination(nav, goTab)(e)
@Composable internal fun boardScreen(nav: NavHostController, e: NavBackStackEntry) = BoardDestination(nav)(e)
/**
 * goTab becomes the Destination's navTo, which the ad screen uses to switch to the Profile tab.
 */
@Composable internal fun boardAdScreen(nav: NavHostController, goTab: (String) -> Unit, e: NavBackStackEntry) = AdDestination(nav, goTab)(e)
/**
 * goTab is accepted here but not passed on.
 */
@Composable internal fun boardMyScreen(nav: NavHostController, goTab: (String) -> Unit, e: NavBackStackEntry) = MyAdsDestination(nav)(e)
@Composable internal fun boardEditScreen(nav: NavHostController, goTab: (String) -> Unit, e: NavBackStackEntry) = AdEditDestination(nav, goTab)(e)
@Composable internal fun chatRoomScreen(nav: NavHostController, goTab: (String) -> Unit, e: NavBackStackEntry) = ConversationDestination(nav, goTab)(e)
@Composable internal fun chatDmScreen(nav: NavHostController, goTab: (String) -> Unit, e: NavBackStackEntry) = DmConversationDestination(nav, goTab)(e)
@Composable internal fun chatSettingsScreen(nav: NavHostController, e: NavBackStackEntry) = ChatSettingsDestination(nav)(e)
@Composable internal fun chatModScreen(nav: NavHostController, e: NavBackStackEntry) = ModerationDestination(nav)(e)
/**
 * This needs an AnimatedContentScope receiver, so it can only be called inside animated navigation
 * content.
 */
@Composable internal fun AnimatedContentScope.profileScreen(nav: NavHostController, e: NavBackStackEntry) = ProfileDestination(nav, e)
/**
 * The coin routes pass nav and the entry in a single call, with no separate invoke.
 */
@Composable internal fun coinsScreen(nav: NavHostController, e: NavBackStackEntry) = CoinsHomeDestination(nav, e)
@Composable internal fun coinRulerScreen(nav: NavHostController, e: NavBackStackEntry) = CoinRulerDestination(nav, e)
@Composable internal fun coinDenomScreen(nav: NavHostController, e: NavBackStackEntry) = CoinDenomDestination(nav, e)
@Composable internal fun coinScreen(nav: NavHostController, e: NavBackStackEntry) = CoinDestination(nav, e)
@Composable internal fun downloadsScreen(nav: NavHostController, e: NavBackStackEntry) = DownloadedMapsDestination(nav)(e)
@Composable internal fun newsScreen(nav: NavHostController, e: NavBackStackEntry) = NewsDestination(nav)(e)
@Composable internal fun supportScreen(nav: NavHostController, e: NavBackStackEntry) = SupportDestination(nav)(e)
/**
 * goTab comes first here, matching the constructor order of MarkersDestination.
 */
@Composable internal fun markersScreen(goTab: (String) -> Unit, nav: NavHostController, e: NavBackStackEntry) = MarkersDestination(goTab, nav)(e)
@Composable internal fun galleryScreen(goTab: (String) -> Unit, nav: NavHostController, e: NavBackStackEntry) = GalleryDestination(goTab, nav)(e)
@Composable internal fun personalScreen(nav: NavHostController, e: NavBackStackEntry) = PersonalDestination(nav)(e)
@Composable internal fun resourcesScreen(nav: NavHostController, e: NavBackStackEntry) = ResourcesDestination(nav)(e)
@Composable internal fun osmpackScreen(nav: NavHostController, e: NavBackStackEntry) = OsmPackDestination(nav)(e)
@Composable internal fun trackerScreen(goTab: (String) -> Unit, nav: NavHostController, e: NavBackStackEntry) = TrackerDestination(goTab, nav)(e)
@Composable internal fun scanExportScreen(nav: NavHostController, e: NavBackStackEntry) = ScanExportDestination(nav)(e)
/**
 * ApexDestination keeps only the controller, so building it again on each composition carries no
 * state over.
 */
@Composable internal fun apexScreen(nav: NavHostController, e: NavBackStackEntry) = ApexDestination(nav)(e)
/**
 * The Apex sub-screens take only nav, and their back callbacks each pop a single entry.
 */
@Composable internal fun apexTrainScreen(nav: NavHostController, e: NavBackStackEntry) = ApexTrainingDestination(nav)(e)
@Composable internal fun apexLibraryScreen(nav: NavHostController, e: NavBackStackEntry) = ApexLibraryDestination(nav)(e)
@Composable internal fun apexScopeScreen(nav: NavHostController, e: NavBackStackEntry) = ApexScopeDestination(nav)(e)
@Composable internal fun apexSurveyScreen(nav: NavHostController, e: NavBackStackEntry) = ApexSurveyDestination(nav)(e)
@Composable internal fun apexCatalogScreen(nav: NavHostController, e: NavBackStackEntry) = ApexCatalogDestination(nav)(e)
/**
 * invoke is a member extension of AboutDestination on AnimatedContentScope. with supplies the
 * AboutDestination, and this function's own receiver supplies the scope, so both receivers are in
 * place.
 */
@Composable internal fun AnimatedContentScope.aboutScreen(nav: NavHostController, e: NavBackStackEntry) = with(AboutDestination(nav)) { invoke(e) }
@Composable internal fun mapScreen(nav: NavHostController, e: NavBackStackEntry) = MapDetailDestination(nav)(e)
@Composable internal fun viewerScreen(nav: NavHostController, e: NavBackStackEntry) = MapViewerDestination(nav)(e)
@Composable internal fun userMapScreen(nav: NavHostController, e: NavBackStackEntry) = UserMapViewerDestination(nav)(e)

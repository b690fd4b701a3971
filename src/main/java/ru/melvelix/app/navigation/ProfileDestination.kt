/*
 * Hosts ProfileScreen and maps each of its thirteen open callbacks to one fixed route on the
 * shared controller, so the profile acts as a menu into other sections; each tap pushes a new back
 * stack entry.
 */
package ru.melvelix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.ProfileScreen

@Composable
internal fun AnimatedContentScope.ProfileDestination(nav: NavHostController, it: NavBackStackEntry) {
    val goNews: () -> Unit = { nav.navigate("news") }
    val goSupport: () -> Unit = { nav.navigate("support") }
    val goMarkers: () -> Unit = { nav.navigate("markers") }
    val goGallery: () -> Unit = { nav.navigate("gallery") }
    val goDownloads: () -> Unit = { nav.navigate("downloads") }
    val goScanExport: () -> Unit = { nav.navigate("scanexport") }
    val goAbout: () -> Unit = { nav.navigate("about") }
    val goTracker: () -> Unit = { nav.navigate("tracker") }
    val goResources: () -> Unit = { nav.navigate("resources") }
    val goOsmPack: () -> Unit = { nav.navigate("osmpack") }
    val goPersonal: () -> Unit = { nav.navigate("personal") }
    // Unlike the others, this route has two segments, under the board section.
    val goBoardMy: () -> Unit = { nav.navigate("board/my") }
    val goCoins: () -> Unit = { nav.navigate("coins") }
    // Callback and route names do not always match: onOpenDownloaded goes to downloads and
    // onOpenScan to scanexport.
    ProfileScreen(
        onOpenNews = goNews,
        onOpenSupport = goSupport,
        onOpenMarkers = goMarkers,
        onOpenGallery = goGallery,
        onOpenDownloaded = goDownloads,
        onOpenScan = goScanExport,
        onOpenAbout = goAbout,
        onOpenTracker = goTracker,
        onOpenResources = goResources,
        onOpenOsmPack = goOsmPack,
        onOpenPersonal = goPersonal,
        onOpenMyAds = goBoardMy,
        onOpenCoins = goCoins,
    )
}

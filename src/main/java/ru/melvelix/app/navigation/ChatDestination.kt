/*
 * Renders ChatHomeScreen and maps its callbacks to routes: most push chat or board routes on the
 * controller, while opening the profile goes through the separate navTo function with the Profile
 * tab route.
 */
package ru.melvelix.app.navigation

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.chat.ChatHomeScreen

class ChatDestination(private val nav: NavHostController, private val navTo: (String) -> Unit) {
    @Composable operator fun invoke(entry: NavBackStackEntry) {
        // The room name is encoded with Uri.encode so spaces or & in it stay inside the title
        // query parameter.
        ChatHomeScreen(
            onOpenRoom = { id, name -> nav.navigate("chat/room/$id?title=${Uri.encode(name)}") },
            onOpenDm = { nav.navigate("chat/dm/$it") },
            onOpenSettings = { nav.navigate("chat/settings") },
            onOpenModeration = { nav.navigate("chat/mod") },
            onOpenProfile = { navTo(Tab.Profile.route) },
            onOpenBoard = { nav.navigate("board") }
        )
    }
}

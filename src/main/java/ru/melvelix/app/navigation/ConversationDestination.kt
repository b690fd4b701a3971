/*
 * Opens a conversation by the id and title route arguments; links inside the chat push routes onto
 * the same controller, while the map link switches to the home tab through navTo.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.chat.ConversationScreen

/** Чат по id беседы и заголовку из аргументов маршрута. */
internal class ConversationDestination(
    private val nav: NavHostController,
    private val navTo: (String) -> Unit,
) {
    @Composable
    operator fun invoke(e: NavBackStackEntry) {
        // dmPeerUid stays null because this route identifies the chat by conversation id; the
        // direct-message route passes the opposite combination.
        ConversationScreen(
            conversationId = e.arguments?.getString("id"),
            title = e.arguments?.getString("title"),
            dmPeerUid = null,
            onBack = { nav.popBackStack() },
            onOpenDm = { uid -> nav.navigate("chat/dm/$uid") },
            onGoMap = { navTo(Tab.Home.route) },
            onOpenUserMap = { uid -> nav.navigate("map/$uid") },
            onOpenAd = { adId -> nav.navigate("board/ad/$adId") },
        )
    }
}

/*
 * Opens a direct conversation by the numeric uid route argument, reusing the conversation screen
 * with no id or title and wiring the same navigation links.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.chat.ConversationScreen

/** Личный диалог с пользователем по uid. */
internal class DmConversationDestination(
    private val nav: NavHostController,
    private val navTo: (String) -> Unit,
) {
    @Composable
    operator fun invoke(e: NavBackStackEntry) {
        // Bundle.getInt returns 0 for an absent key, so dmPeerUid is null only when the whole
        // arguments bundle is null.
        ConversationScreen(
            conversationId = null,
            title = null,
            dmPeerUid = e.arguments?.getInt("uid"),
            onBack = { nav.popBackStack() },
            onOpenDm = { uid -> nav.navigate("chat/dm/$uid") },
            onGoMap = { navTo(Tab.Home.route) },
            onOpenUserMap = { uid -> nav.navigate("map/$uid") },
            onOpenAd = { adId -> nav.navigate("board/ad/$adId") },
        )
    }
}

package ru.melvelix.app.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

internal suspend fun scrollToNewest(
    newest: ChatMessage?, me: Int, listState: LazyListState,
    status: ChatStatus, room: String?, dmWith: Int?, conv: Conversation,
    unseen: MutableIntState,
) {
    if (newest == null) return
    // Own messages always scroll down; others' only count as unseen beyond two items from bottom.
    if (newest.senderId != me && listState.firstVisibleItemIndex > 2) {
        unseen.intValue++
    } else {
        listState.animateScrollToItem(0)
    }
    if (status == ChatStatus.ONLINE) markRead(room, dmWith, conv)
}

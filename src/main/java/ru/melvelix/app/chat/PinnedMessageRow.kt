/*
 * Draws the pinned-message strip of a chat header and handles its two actions. Tapping the row
 * looks up the pinned message by id in the loaded newest-first list and animates the LazyList to
 * that index. The items in that list must be in the same order for the index to land on the right
 * row. If the message isn't loaded, a hint goes into the shared error state instead. The optional
 * close button unpins through pin with false.
 */
package ru.melvelix.app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Pinned-message row of the header: accent edge and single-line preview; tap scrolls to
 * the pinned message. */
@Composable
private fun PinnedMessageRow(newestFirst: List<ChatMessage>, message: ChatMessage, scope: CoroutineScope, listState: LazyListState, errorState: MutableState<String?>, canUnpin: Boolean, conversation: Conversation) {
    Row(modifier = Modifier.fillMaxWidth().height(50.dp)
        .clickable { scrollToMessage(newestFirst, scope, message, listState, errorState) }
        .padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Thin rounded accent bar on the left edge.
        Box(Modifier.width(2.5.dp).height(34.dp).background(Tg.Accent, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("Закреплённое сообщение", color = Tg.Accent, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                maxLines = 1)
            Text(previewOf(message), color = Tg.Title, fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Without unpin rights, a 12dp spacer keeps a right margin where the button would be.
        if (canUnpin) {
            IconButton(onClick = { pin(scope, conversation, errorState, message, false) }) {
                Icon(CurateIcons.Close, "unpin", tint = Tg.Accent, modifier = Modifier.size(18.dp))
            }
        } else Spacer(Modifier.width(12.dp))
    }
}

/** Scrolls to the message if it is loaded, otherwise asks the user to scroll up. */
private fun scrollToMessage(
    newestFirst: List<ChatMessage>,
    scope: CoroutineScope,
    message: ChatMessage,
    listState: LazyListState,
    errorState: MutableState<String?>,
) {
    // Example: if the pinned message is fourth in newestFirst, idx is 3 and item 3 is scrolled to;
    // an id not found gives -1 and the hint.
    val idx = newestFirst.indexOfFirst { it.id == message.id }
    // animateScrollToItem suspends, so it runs in the caller's coroutine scope.
    if (idx >= 0) scope.launch { listState.animateScrollToItem(idx) }
    else errorState.value = "Сообщение выше в истории — пролистайте ленту"
}

/*
 * Renders one chat message as a lazy-list item, with an optional day pill above the message row
 * and a spacer below it. The day pill and the grouping flags come from the message's neighbours,
 * which are looked up by the same index in the newest-first list. The callbacks fall into three
 * kinds: UI actions write the shared MutableState holders, server actions launch ChatClient calls
 * in the given scope, and links or sharing start Intents. Every failure in a callback is caught
 * and stored in err rather than thrown.
 */
package ru.melvelix.app.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.MessageItemContent(
    index: Int,
    items: List<ChatMessage>,
    newestFirst: List<ChatMessage>,
    myId: Int,
    room: String?,
    dmWith: Int?,
    conv: Conversation,
    clipboard: ClipboardManager,
    coroutineScope: CoroutineScope,
    ctx: Context,
    onOpenHome: () -> Unit,
    onOpenMap: (Int) -> Unit,
    onOpenAd: (Int) -> Unit,
    menuFor: MutableState<String?>,
    userSheet: MutableState<ChatMessage?>,
    err: MutableState<String?>,
    reportFor: MutableState<ChatMessage?>,
    deleteFor: MutableState<ChatMessage?>,
    viewImage: MutableState<String?>,
) {
    val m = items[index]

    // The list is newest first: index + 1 is the older neighbour, index - 1 the newer one.
    val olderOneStep = newestFirst.getOrNull(index + 1)
    val newerOneStep = newestFirst.getOrNull(index - 1)
    // A day pill appears when there is no older message or the older one falls on another day; for
    // example, an older message on the previous day gives true.
    val dayBreak = olderOneStep == null ||
            dayKey(olderOneStep.ts) != dayKey(m.ts)
    // The !! cannot fail, because dayBreak is already true when olderOneStep is null and the ||
    // skips the right side.
    val groupBreak = dayBreak || !sameGroup(olderOneStep!!, m)
    // True when the next newer message is missing, falls on another day, or belongs to another
    // group; this picks the 8.dp gap below instead of 2.dp.
    val groupEnd = newerOneStep == null ||
            dayKey(newerOneStep.ts) != dayKey(m.ts) ||
            !sameGroup(m, newerOneStep)
    // This key identifies the message for the shared menu state; with no clientId and id 42 it
    // becomes "id42".
    val mClientId = m.clientId ?: ("id" + m.id)

    // Deleting is allowed in DMs, and in rooms only for moderators.
    val canDelete = m.id > 0L && !m.hidden && (dmWith != null || ChatClient.me?.isModerator == true)

    Column {
        if (dayBreak) TgServicePill(dayLabel(m.ts))
        MessageRow(
            m,
            m.senderId == myId,
            room != null,
            dmWith != null,
            groupBreak,
            groupEnd,
            menuFor.value == mClientId,
            {
                menuFor.value = null
            },
            {
                // A single menuFor value means at most one menu is open; tapping the same message
                // again closes it.
                menuFor.value = if (menuFor.value == mClientId) null else mClientId
            },
            {
                // Tapping your own message opens no user sheet.
                if (m.senderId != myId) userSheet.value = m
            },
            {
                runCatching { clipboard.setText(AnnotatedString(m.content)) }
                    .onFailure { err.value = it.message }
            },
            {
                reportFor.value = m
            },
            {
                // The resend runs in the scope's coroutine so the UI isn't blocked; its exception
                // goes to err.
                coroutineScope.launch {
                    runCatching { ChatClient.resend(m) }
                        .onFailure { err.value = it.message }
                }
            },
            { reaction ->
                coroutineScope.launch {
                    runCatching { ChatClient.react(m, reaction) }
                        .onFailure { err.value = it.message }
                }
            },
            {
                deleteFor.value = m
            },
            conv.pinned?.id == m.id,
            canDelete,
            { pin ->
                coroutineScope.launch {
                    // The pin argument is passed straight to ChatClient, so the same callback both
                    // sets and clears the pin.
                    runCatching { ChatClient.setPinned(conv, m, pin) }
                        .onFailure { err.value = it.message }
                }
            },
            {
                viewImage.value = m.imageToken
            },
            { url, _, _ ->
                runCatching {
                    // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the viewer; a
                    // missing handler ends up in err.
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }.onFailure { err.value = it.message }
            },
            { _, _, _ ->
                onOpenHome()
            },
            { _, _, _ ->
                runCatching {
                    // The share sheet sends the message content as plain text through a system
                    // chooser with no title.
                    ctx.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, m.content),
                            null
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }.onFailure { err.value = it.message }
            },
            onOpenMap,
            onOpenAd,
            { url, _ ->
                runCatching {
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }.onFailure { err.value = it.message }
            },
            { },
            { },
        )
        // A larger gap marks the end of a group; messages inside a group sit 2.dp apart.
        Spacer(
            Modifier.height(
                if (groupEnd) 8.dp else 2.dp
            )
        )
    }
}

/*
 * Renders one chat home row from the JSON object at the given index, passing its nick, formatted
 * time, preview and unread count to ChatRow.
 */
package ru.melvelix.app.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import kotlinx.serialization.json.JsonObject

class ChatHomeItemContent(private val items: List<Any?>, private val onOpenDm: Function1<JsonObject?, Unit>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a JsonObject.
        val r = items[index] as JsonObject
        // The click handler is rebuilt only when the callback or the row object changes.
        val onClick = remember(onOpenDm, r) { ChatHomeRowOpen(onOpenDm, r) }
        ChatRow(
            { ChatHomeRowAvatar(r) }, r.str("nick") ?: "", fmtListTime(r.dbl("ts")),
            if (r.bool("mine") == true) "Вы" else null,
            r.str("preview") ?: "", r.int("unread"), false, onClick
        )
    }
}

/*
 * Orders chat messages by their ts value, ascending, through compareValues.
 */
package ru.melvelix.app.chat

import kotlin.comparisons.compareValues

class ChatMessageTsComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage) = compareValues(a.ts, b.ts)
}

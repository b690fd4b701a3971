/*
 * Animates the list back to its first item; run must be called from a coroutine.
 */
package ru.melvelix.app.chat

import androidx.compose.foundation.lazy.LazyListState

internal class ScrollToTop(private val listState: LazyListState) {
    suspend fun run() {
        listState.animateScrollToItem(0)
    }
}

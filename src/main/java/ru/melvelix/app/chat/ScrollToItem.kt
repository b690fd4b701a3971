/*
 * Suspends while animating the list to the item at the given index.
 */
package ru.melvelix.app.chat

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToItem(listState: LazyListState, index: Int) {
    listState.animateScrollToItem(index)
}

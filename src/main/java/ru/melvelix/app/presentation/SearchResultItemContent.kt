/*
 * Draws one lazy-list row, showing the map at the given index as a card along with whether it is
 * downloaded.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.melvelix.app.data.MapItem

private class SearchResultItemContent(
    private val items: List<MapItem>,
    private val downloaded: Set<String>,
    private val onOpenMap: (MapItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        MapCard(item, item.id in downloaded, true, onClick = { onOpenMap(item) })
    }
}

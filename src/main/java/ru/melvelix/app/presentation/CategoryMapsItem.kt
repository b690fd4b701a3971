/*
 * Renders the MapItem at a lazy-list index as a MapCard. The card shows as downloaded when the
 * item's id is in the downloaded set, and downloading is always passed as false.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.melvelix.app.data.MapItem

// ── Maps list ──

class CategoryMapsItem(private val items: List<Any?>, private val downloaded: Set<Int>, private val onOpenMap: (Int) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(p1: LazyItemScope, p2: Int) {
    val m = (items[p2]) as MapItem
    // The open handler is remembered per m and onOpenMap, so recompositions reuse it.
    MapCard(mapItem = m, downloaded = downloaded.contains(m.id), downloading = false, onOpen = remember(m, onOpenMap) { CategoryMapsOpenMap(m, onOpenMap) })
  }
}

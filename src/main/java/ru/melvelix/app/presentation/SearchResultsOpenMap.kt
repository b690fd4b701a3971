/*
 * On click, stores the result in Selection.map first, then passes its id to onOpenMap.
 */
package ru.melvelix.app.presentation

import ru.melvelix.app.data.MapItem

internal class SearchResultsOpenMap(private val item: MapItem, private val onOpenMap: (Int) -> Unit) : () -> Unit {
  override fun invoke() {
    Selection.map = item
    onOpenMap(item.id)
  }
}

/*
 * Click handler that records the map in Selection.map, then opens it by id.
 */
package ru.melvelix.app.presentation

import ru.melvelix.app.data.MapItem

internal class CategoryMapsOpenMap(private val item: MapItem, private val onOpenMap: (Int) -> Unit) : () -> Unit {
  override fun invoke() {
    Selection.map = item
    onOpenMap(item.id)
  }
}

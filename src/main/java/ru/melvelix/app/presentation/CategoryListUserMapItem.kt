/*
 * Renders the UserMap at a lazy-list index as a clickable GoldCard. Tapping the card passes that
 * map to onOpenUserMap, while skin s and onDeleteUserMap go to the content composable.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.data.UserMap

// ── UserMaps as cards ──

class CategoryListUserMapItem(private val items: List<Any?>, private val onOpenUserMap: (UserMap) -> Unit, private val s: MelvelixSkin, private val onDeleteUserMap: (UserMap) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(p1: LazyItemScope, p2: Int) {
    // The cast throws when the entry is null or is not a UserMap.
    val m = (items[p2]) as UserMap
    // remember rebuilds the click handler only when onOpenUserMap or m changes, so other
    // recompositions reuse the same instance.
    GoldCard(modifier = Modifier.clickable(onClick = remember(onOpenUserMap, m) { CategoryListOpenUserMap(onOpenUserMap, m) })) { CategoryListUserMapContent(s, onDeleteUserMap, m) }
  }
}

/*
 * Renders the Cat at a lazy-list index inside a GoldCard whose click hands that Cat to onPick,
 * drawing its content with skin s.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.theme.MelvelixSkin

// ── Category list ──

class CategoryListCatItem(private val items: List<Any?>, private val onPick: (Cat) -> Unit, private val s: MelvelixSkin) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(p1: LazyItemScope, p2: Int) {
    // The cast throws when the entry is null or is not a Cat.
    val c = (items[p2]) as Cat
    // remember keeps the same click handler across recompositions until onPick or c changes.
    GoldCard(modifier = Modifier.clickable(onClick = remember(onPick, c) { CategoryListPickCat(onPick, c) })) { CategoryListCatContent(s, c) }
  }
}

/*
 * Renders the ruler at a lazy-list index as a RulerRow, passing catalog and a click handler.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class RulerItemContent(

        val items: List<Ruler>,

        val catalog: CoinCatalog,

        val onRuler: (Ruler) -> Unit,

    ) : @Composable LazyItemScope.(Int) -> Unit {
        @Composable
        override fun invoke(p1: LazyItemScope, p2: Int) {
            val ruler = items[p2]
            // Keyed on onRuler and ruler, so the same click lambda survives recomposition until
            // either changes.
            val onClick = remember(onRuler, ruler) { { onRuler(ruler) } }
            RulerRow(catalog, ruler, onClick)
        }
    }

/*
 * Lazy-list item content: a back link labelled with the ruler's name and years, which calls onBack
 * when it is clicked.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RulerBackItem(
    private val r: Ruler,
    private val onBack: () -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        BackLink(text = "‹ ${r.name}, ${r.years}", onClick = onBack)
    }
}

/*
 * Shows a clickable GoldCard that links to the money of one ruler's era; a tap only passes
 * ruler.id to onRuler, so the caller decides where to navigate.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.melvelix.app.core.ui.GoldCard

internal class RulerLinkItem(
    private val onRuler: (Int) -> Unit,
    private val ruler: Ruler,
) {
    @Composable
    fun LazyItemScope.Content() {
        GoldCard(Modifier.clickable { onRuler(ruler.id) }) {
            LinkRow("Деньги эпохи: ${ruler.name}")
        }
    }
}

/*
 * Shows a clickable GoldCard that links to all coins of one denomination; a tap only passes
 * denom.id to onDenom, so the caller decides where to navigate.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.melvelix.app.core.ui.GoldCard

internal class DenomLinkItem(
    private val onDenom: (Int) -> Unit,
    private val denom: Denom,
) {
    @Composable
    fun LazyItemScope.Content() {
        GoldCard(Modifier.clickable { onDenom(denom.id) }) {
            LinkRow("Все монеты номинала «${denom.name}»")
        }
    }
}

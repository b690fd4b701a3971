/*
 * Renders a back-link row labelled with the denomination and ruler names, handing onBack to
 * BackLink unchanged.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CoinBackLinkItem(private val denom: Denom, private val ruler: Ruler, private val onBack: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        BackLink("‹ ${denom.name} · ${ruler.name}", onBack)
    }
}

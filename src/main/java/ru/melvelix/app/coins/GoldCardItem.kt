/*
 * Wraps one coin in a GoldCard and owns the pager state for its photos.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.theme.MelvelixSkin

internal class GoldCardItem(
    private val coin: Coin,
    private val skin: MelvelixSkin,
    private val catalog: CoinCatalog,
    private val zoomedDelegate: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The pageCount lambda reads coin.n, and the remembered state keeps the current page
        // across recompositions. Passing this one state into GoldCardContent keeps the pager and
        // the dots in step.
        val pager = rememberPagerState(pageCount = { coin.n })
        GoldCard {
            GoldCardContent(pager, coin, skin, catalog, zoomedDelegate)(this)
        }
    }
}

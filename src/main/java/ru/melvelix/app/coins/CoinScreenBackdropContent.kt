/*
 * Lays out the coin detail screen as one scrolling LazyColumn. Its sections come in a fixed order:
 * header, denomination actions, stock, ruler info, details, and then the denomination and ruler
 * choosers. The onBack, onDenom and onRuler callbacks go straight to the sections that use them.
 * The zoomed state holder goes only to the stock section, so the zoom can be read and changed
 * there.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.melvelix.app.core.ui.theme.MelvelixSkin

@Composable
internal fun BoxScope.CoinScreenBackdropContent(
    coin: Coin,
    denom: Denom,
    ruler: Ruler?,
    onBack: () -> Unit,
    catalog: CoinCatalog,
    skin: MelvelixSkin,
    onDenom: (Int) -> Unit,
    onRuler: (Int) -> Unit,
    zoomed: MutableState<String?>,
) {
    // The 10 dp gap between sections and the 24 dp bottom padding keep the final chooser off the
    // bottom edge.
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { CoinHeader(coin, denom) }
        item { DenomActions(denom, ruler, onBack) }
        // The stock section is shown only when there is at least one copy
        if (coin.n > 0) {
            item { CoinStock(coin, skin, catalog, zoomed) }
        }
        // ruler may be null here, and RulerInfo and RulerChooser receive it unchanged.
        item { RulerInfo(denom, coin, ruler, catalog) }
        item { CoinDetails(skin, coin) }
        item { DenomChooser(onDenom, denom) }
        item { RulerChooser(onRuler, ruler) }
    }
}

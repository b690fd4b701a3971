/*
 * Builds the scrolling screen for one denomination. It stacks a header with the denomination's
 * name, a back link labelled with the ruler's name, an optional note and a filter row bound to the
 * shared filter state, then shows one row per coin. The list is displayed exactly as passed in,
 * since this code never applies the filter itself. Tapping a row reports that coin's id through
 * onCoin.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.melvelix.app.core.ui.SlavicHeader
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily

@Composable
internal fun BoxScope.CoinDenomBackdrop(
    denom: Denom,
    ruler: Ruler,
    onBack: () -> Unit,
    skin: MelvelixSkin,
    filter: MutableState<DenomFilter>,
    list: List<Coin>,
    catalog: CoinCatalog,
    onCoin: (Int) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { SlavicHeader(denom.name) }
        item { BackLink("‹ " + ruler.name, onBack) }
        // Reading the note once into a local lets the null check smart-cast it for the Text below.
        val note = denom.note
        if (note != null) {
            item {
                Text(text = note, color = skin.onSurfaceDim, fontSize = 14.sp, fontFamily = poluustavFamily)
            }
        }
        item { DenomFilterRow(filter) }
        // An empty list still keeps the header, back link and filter row above the message, so the
        // filter can be changed from here.
        if (list.isEmpty()) {
            item {
                Text(text = "Монет не найдено", color = skin.onSurfaceDim, fontSize = 14.sp, fontFamily = poluustavFamily)
            }
        }
        // Coin ids are the item keys, so they must be unique within the list, because LazyColumn
        // rejects duplicate keys.
        items(list, key = { it.id }) { coin ->
            CoinRow(coin, catalog, onClick = { onCoin(coin.id) })
        }
    }
}

/*
 * Builds the ruler screen as a single padded LazyColumn drawn in a BoxScope. It has four fixed
 * items in this order: RulerHeaderItem, RulerBackItem, RulerDenomsItem and RulerDenomsHeading.
 * After them comes one RulerDenomItem for each entry of denoms, each given onDenom for its
 * callback.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.melvelix.app.core.ui.theme.MelvelixSkin

internal class RulerScreenBackdrop(
    private val ruler: Ruler,
    private val onBack: () -> Unit,
    private val catalog: CoinCatalog,
    private val skin: MelvelixSkin,
    private val denoms: List<Denom>,
    private val onDenom: (Int) -> Unit,
) {
    private fun LazyListScope.lazyColumnContent() {
        item { RulerHeaderItem(ruler)(this) }
        item { RulerBackItem(onBack)(this) }
        item { RulerDenomsItem(ruler, skin, catalog, denoms)(this) }
        item { RulerDenomsHeading()(this) }
        // Items are keyed by denom.id, so ids must be unique within denoms or LazyColumn throws.
        // Keyed rows keep their item state when the list changes order.
        items(denoms, key = { denom -> denom.id }) { denom ->
            RulerDenomItem(denom, catalog, onDenom, skin)(this)
        }
    }

    @Composable
    operator fun invoke(scopeBackdrop: BoxScope) {
        // Rows are spaced 10 dp apart. The 24 dp bottom padding belongs to the scroll content, so
        // the last row can scroll clear of the bottom edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            lazyColumnContent()
        }
    }
}

/*
 * Shows a SlavicHeader with the denomination name, followed by a comma and coin.y whenever coin.y
 * is not null.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.SlavicHeader

internal class CoinDenomHeader(private val coin: Coin, private val denom: Denom) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val sub =
            if ((coin.y != null)) "${denom.name}, ${coin.y}" else denom.name
        SlavicHeader(sub)
    }
}

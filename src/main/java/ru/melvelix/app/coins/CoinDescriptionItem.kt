/*
 * Shows a coin's description as one lazy-list item: a GoldCard with a heading in the ustav font,
 * then the coin's txt in the poluustav font, both coloured from the skin.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily

internal class CoinDescriptionItem(
    private val skin: MelvelixSkin,
    private val coin: Coin,
) {
    /**
     * As a LazyItemScope extension, Content can only be called inside a lazy list's item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        GoldCard {
            Text(
                "Описание", color = skin.gold, fontSize = 16.sp,
                fontFamily = ustavFamily,
            )
            Spacer(Modifier.height(6.dp))
            // The 21 sp line height over 15 sp text spaces the lines of long, wrapping
            // descriptions.
            Text(
                coin.txt, color = skin.onSurface, fontSize = 15.sp,
                fontFamily = poluustavFamily, lineHeight = 21.sp,
            )
        }
    }
}

/*
 * Lays out the body of a coin card: a 200 dp horizontal pager of photo pages, a row of dots under
 * it, and a centred hint line. The pager state comes from the caller, so the pages and the dots
 * read the same currentPage. The catalog, coin and zoomedDelegate values are passed unchanged to
 * each CoinPhotoPage.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily

internal class GoldCardContent(
    private val pager: PagerState,
    private val coin: Coin,
    private val skin: MelvelixSkin,
    private val catalog: CoinCatalog,
    private val zoomedDelegate: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Each page index gets a new CoinPhotoPage, invoked with the pager's item scope and that
        // index. The number of pages is set by the PagerState that was passed in, not here.
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxWidth().height(200.dp),
        ) { page ->
            CoinPhotoPage(catalog, coin, zoomedDelegate)(this, page)
        }
        // When coin.n is 1 or less, no dots are drawn. Example: with coin.n = 3 and currentPage =
        // 1, three dots appear; the middle one is 9 dp in full gold, and the outer two are 6 dp at
        // 35% alpha.
        if ((coin.n > 1)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                // Page indicator: the current page's dot is larger and fully opaque.
                repeat(coin.n) { i ->
                    Box(
                        Modifier
                            .padding(horizontal = 3.dp)
                            .size((if ((i == pager.currentPage)) 9 else 6).dp)
                            .clip(CircleShape)
                            .background(if ((i == pager.currentPage)) skin.gold else skin.gold.copy(alpha = 0.35f)),
                    )
                }
            }
        }
        // The hint reads "tap the photo to look closer". It sits under the pager, or under the
        // dots when they are shown, in the dim surface colour at 70% alpha.
        Text(
            "нажмите на фото, чтобы рассмотреть",
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            color = skin.onSurfaceDim.copy(alpha = 0.70f),
            fontFamily = poluustavFamily,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
    }
}

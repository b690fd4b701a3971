/*
 * Draws a ruler's summary inside the caller's column. A row holds the portrait beside the years
 * and a line of counts, and the ruler's essay follows below it. The denomination count comes from
 * the denoms passed in, while the coin count comes from the catalog.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily

@Composable
internal fun ColumnScope.RulerGoldCard(
    ruler: Ruler,
    skin: MelvelixSkin,
    catalog: CoinCatalog,
    denoms: List<Denom>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Portrait(catalog.portrait(ruler), 76.dp)
        Spacer(modifier = Modifier.width(16.dp))
        Column(horizontalAlignment = Alignment.Start) {
            Text(text = ruler.years, color = skin.gold, fontSize = 18.sp, fontFamily = ustavFamily)
            // The coin total is looked up by ruler id in coinCountByRuler and falls back to 0 when
            // the ruler has no entry, so a missing ruler still shows a count.
            Text(text = plural(denoms.size, "номинал", "номинала", "номиналов") + " · " + coins(catalog.coinCountByRuler.get(ruler.id) ?: 0), color = skin.onSurfaceDim, fontSize = 13.sp, fontFamily = poluustavFamily)
        }
    }
    // This spacer separates the portrait row from the essay, because both are emitted straight
    // into the caller's ColumnScope.
    Spacer(modifier = Modifier.height(12.dp))
    Text(text = ruler.essay, color = skin.onSurface, fontSize = 15.sp, lineHeight = 21.sp, fontFamily = poluustavFamily)
}

/*
 * Builds one coin's fact table in a GoldCard from label-value pairs passed to Facts. The
 * denomination and ruler rows are always present, each optional coin field adds a row only when
 * non-null, and the rarity and value rows appear only when the catalog returns a name.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.melvelix.app.core.ui.GoldCard

internal class CoinFactsItem(
    private val denom: Denom,
    private val coin: Coin,
    private val ruler: Ruler,
    private val catalog: CoinCatalog,
) {
    @Composable
    fun LazyItemScope.Content() {
        GoldCard {
            // listOfNotNull drops every null pair. The mint row uses mn, else m; with both set it
            // shows "mn (m)", so mn "A" with m "B" gives "A (B)".
            Facts(listOfNotNull(
                "Номинал" to denom.name,
                coin.y?.let { "Год" to it.toString() },
                "Правитель" to "${ruler.name}, ${ruler.years}",
                (coin.mn ?: coin.m)?.let {
                    "Монетный двор" to
                        if (coin.m != null && coin.mn != null) "${coin.mn} (${coin.m})" else it
                },
                coin.mk?.let { "Буквы и знаки" to it },
                coin.met?.let { "Металл" to it },
                coin.w?.let { "Масса" to "${num(it)} г" },
                coin.dia?.let { "Диаметр" to "${num(it)} мм" },
                coin.th?.let { "Толщина" to "${num(it)} мм" },
                coin.e?.let { "Гурт" to it },
                coin.c?.let { "Тираж" to it },
                catalog.rarityName(coin.r)?.let { "Редкость" to "$it (${coin.r})" },
                catalog.tierName(coin.t)?.let { "Ценность" to it },
            ))
        }
    }
}

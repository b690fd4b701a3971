/*
 * Serializable root record bundling an image string, catalog entries, two string-to-string maps,
 * and ruler, denomination and coin lists.
 */
package ru.melvelix.app.coins

import kotlinx.serialization.Serializable

@Serializable
data class CoinData(
    val v: Int = 1,
    val img: String,
    val catalogs: List<CoinCatalogInfo>,
    val rarity: Map<String, String>,
    val tiers: Map<String, String>,
    val rulers: List<Ruler>,
    val denoms: List<Denom>,
    val coins: List<Coin>
)

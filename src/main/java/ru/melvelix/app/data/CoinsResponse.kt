/*
 * Serializable reply carrying a success flag and coin catalogs; absent fields default to success
 * and an empty list.
 */
package ru.melvelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CoinsResponse(
    val ok: Boolean = true,
    val catalogs: List<CoinCatalog> = emptyList()
)

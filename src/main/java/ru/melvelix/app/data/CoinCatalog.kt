/*
 * Serializable catalog entry; only id is required, other missing keys take defaults.
 */
package ru.melvelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CoinCatalog(
    val id: Int,
    val name: String = "",
    val sku: String? = null,
    val governors: List<Governor> = emptyList(),
)

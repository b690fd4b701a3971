/*
 * Serializable record of four string fields; CoinData holds a list of these.
 */
package ru.melvelix.app.coins

import kotlinx.serialization.Serializable

@Serializable
data class CoinCatalogInfo(
    val id: String,
    val title: String,
    val span: String,
    val lead: String
)

/*
 * Carries one coin's record, decoded with kotlinx.serialization.
 */
package ru.melvelix.app.data

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so input missing any other key still decodes; prices, weight and sizes
 * are kept as text, not numbers.
 */
@Serializable
data class Coin(
    val id: Int,
    val name: String = "",
    val year: Int? = null,
    val yard: String? = null,
    val price_vf: String? = null,
    val price_xf: String? = null,
    val rarity: String? = null,
    val material: String? = null,
    val weight: String? = null,
    val diameter: String? = null,
    val thickness: String? = null,
    val gurt: String? = null,
    val circulation: String? = null,
    val variety: String? = null,
    val images: List<String> = emptyList()
)

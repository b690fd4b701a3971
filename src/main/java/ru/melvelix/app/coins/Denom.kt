package ru.melvelix.app.coins

import kotlinx.serialization.Serializable

/**
 * A denomination of one ruler's coins; ruler is a [Ruler] id, and a missing note decodes as null.
 */
@Serializable
data class Denom(
    val id: Int,
    val ruler: Int,
    val name: String,
    val note: String? = null,
)

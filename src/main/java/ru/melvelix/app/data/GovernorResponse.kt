/*
 * Serializable reply holding an optional governor and a coin list, with missing fields taking
 * defaults.
 */
package ru.melvelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GovernorResponse(val ok: Boolean = true, val governor: Governor? = null, val coins: List<Coin> = emptyList())

/*
 * Serializable response listing maps, with defaults for missing fields.
 */
package ru.melvelix.app.data

import kotlinx.serialization.Serializable

@Serializable data class MapsResponse(
    val ok: Boolean = true,
    val count: Int = 0,
    val maps: List<MapItem> = emptyList(),
)

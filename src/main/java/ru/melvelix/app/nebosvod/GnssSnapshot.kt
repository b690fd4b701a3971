/*
 * Immutable state published by GnssSource. The defaults describe an empty state with no fix.
 */
package ru.melvelix.app.nebosvod

data class GnssSnapshot(
    val sats: List<Sat> = emptyList(),
    val accuracyM: Float? = null,
    val fixAgeSec: Long? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val timeMs: Long = 0L
)

package ru.melvelix.app.data

import kotlinx.serialization.Serializable

// ─── Finds markers ────────────────────────────────────────────────────────────

@Serializable
data class FindMarker(
    val id: Long,
    val lat: Double,
    val lon: Double,
    val note: String,
    val ts: Long,
    val photo: String? = null
)

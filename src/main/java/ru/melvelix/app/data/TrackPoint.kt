package ru.melvelix.app.data

import kotlinx.serialization.Serializable

/** Одна точка GPS-записи. */
@Serializable
data class TrackPoint(
    val lat: Double,
    val lon: Double,
    val ele: Double? = null,
    val t: Long,
)

package ru.melvelix.app.data

import kotlinx.serialization.Serializable

/** Метаданные одной GPS-записи (манифест [Tracks]); точки лежат в отдельном файле. */
@Serializable
data class TrackMeta(
    val id: Long,
    val name: String,
    val startedAt: Long,
    val endedAt: Long,
    val lengthM: Int,
    val durationS: Int,
    val pointCount: Int,
    val minLat: Double,
    val minLon: Double,
    val maxLat: Double,
    val maxLon: Double,
)

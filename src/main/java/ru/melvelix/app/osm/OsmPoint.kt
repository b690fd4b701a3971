package ru.melvelix.app.osm

/**
 * Точка OSM: координаты, имя и тип объекта.
 */
data class OsmPoint(
    val lat: Double,
    val lon: Double,
    val name: String,
    val kind: String,
)

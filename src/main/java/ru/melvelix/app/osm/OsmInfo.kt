package ru.melvelix.app.osm

/** Поясняющая «табличка» по объекту OSM. */
data class OsmInfo(val title: String, val type: String, val note: String)
